/*
 * JNA binding to a native SKF device library: each method maps to the native function of the same
 * name and returns an int status, with SAR_OK (0) meaning success. Handles come back through
 * PointerByReference and feed the next level. SKF_ConnectDev yields the device handle used to open
 * applications, and the application handle is used to open or create containers. Containers then
 * take the certificate, key and signing calls. Enumeration calls write names into a
 * caller-supplied ByteBuffer and report its size through the IntByReference.
 */
package cn.com.brivotia.netcert.framework.crypto.impl.ukey;

import com.sun.jna.Library;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.nio.ByteBuffer;

public interface ISKF extends Library {
    int SAR_OK = 0;
    int SGD_RSA = 0x00010000;
    int SGD_SM2 = 0x00020100;
    int SGD_SM2_1 = 0x00020200;
    int SGD_SM2_2 = 0x00020400;
    int SGD_SM2_3 = 0x00020800;
    int SGD_MODE_ECB = 1;
    int SGD_ALG_SM4 = 1024;
    int SGD_ALG_SM1 = 256;
    /**
     * The ECB mode bit is ORed with the algorithm value: SGD_SM4_ECB is 1 | 1024 = 1025 and
     * SGD_SM1_ECB is 1 | 256 = 257.
     */
    int SGD_SM4_ECB = SGD_MODE_ECB|SGD_ALG_SM4;
    int SGD_SM1_ECB =  SGD_MODE_ECB|SGD_ALG_SM1;
    int SECURE_USER_ACCOUNT = 16;
    int PIN_UserType = 1;
    /**
     * Values for the signFlag argument of the certificate import and export calls.
     */
    int Flag_Sign =1 ;
    int Flag_Enc = 0 ;
    int SKF_ConnectDev(String devName, PointerByReference hDev);
    int SKF_EnumDev(boolean present, ByteBuffer devNameList, IntByReference size);
    int SKF_GetDevInfo(Pointer hDev, DevInfoStru.ByReference devInfo);
    int SKF_DisConnectDev(Pointer hDev);
    int SKF_EnumApplication(Pointer hDev, ByteBuffer appNameList, IntByReference size);
    int SKF_OpenApplication(Pointer hDev,String appName,PointerByReference hApp);
    int SKF_CloseApplication(Pointer hApp);
    int SKF_EnumContainer(Pointer hApp, ByteBuffer containerNameList, IntByReference size);
    int SKF_CreateContainer(Pointer hApp, String containerName, PointerByReference hContainer);
    int SKF_OpenContainer(Pointer hApp, String containerName, PointerByReference hContainer);
    int SKF_GetContainerType(Pointer hContainer, IntByReference type);
    int SKF_CloseContainer(Pointer hContainer);
    int SKF_VerifyPIN(Pointer hApp, int userType, String pin, IntByReference pRetryCount);
    int SKF_ImportCertificate(Pointer hContainer, int signFlag, byte[] cert, int certLen);
    int SKF_ExportCertificate(Pointer hContainer, int signFlag, ByteBuffer cert, IntByReference certLen);
    int SKF_GenECCKeyPair(Pointer hContainer, int algId, EccPublicKeyStru.ByReference pk);
    int SKF_ECCSignData(Pointer hContainer, byte[] data, int dataLen, ECCSignatureStru.ByReference pSign);
    int SKF_ImportECCKeyPair(Pointer hContainer, EnvKeyBlobStru blob);
    int SKF_EnumFiles(Pointer hApp,ByteBuffer fileNames,IntByReference size);
    int SKF_CreateFile(Pointer hApp,String filename,int size,int readrights,int writrights);
    int SKF_WriteFile(Pointer hApp,String filename,int offset,byte[] data,int size);
    int SKF_DeleteFile(Pointer hApp,String filename);
}
