/*
 * Stand-in for the JNI enrolment library of 003 com.brivotia.skfcspenrolljni.EnrollSkfCspJNIEnvelop
 * (libskfcspenrolljni.so): the methods its main calls (Initial, GetVersion, rsa_csp_listProvider),
 * over the enrolment stand-in cspenroll.c, which is linked in.
 */
#include <jni.h>
#include "oleauto.h"

void *getLibraryHandle(void);
HRESULT getVersion(void *h, BSTR *out);
HRESULT rsa_csp_listProvider(void *h, VARIANT *out);

static void *handle;

static jstring to_jstring(JNIEnv *env, BSTR b)
{
	return (*env)->NewString(env, b, oa_bstr_len(b));
}

JNIEXPORT jint JNICALL Java_com_brivotia_skfcspenrolljni_EnrollSkfCspJNIEnvelop_Initial(JNIEnv *env, jobject self)
{
	if (handle == NULL)
		handle = getLibraryHandle();
	return handle != NULL ? 0 : -1;
}

JNIEXPORT jstring JNICALL Java_com_brivotia_skfcspenrolljni_EnrollSkfCspJNIEnvelop_GetVersion(JNIEnv *env, jobject self)
{
	BSTR b = NULL;
	jstring s;
	if (handle == NULL || getVersion(handle, &b) != S_OK)
		return NULL;
	s = to_jstring(env, b);
	oa_bstr_free(b);
	return s;
}

JNIEXPORT jobjectArray JNICALL Java_com_brivotia_skfcspenrolljni_EnrollSkfCspJNIEnvelop_rsa_1csp_1listProvider(JNIEnv *env, jobject self)
{
	VARIANT v;
	jobjectArray a;
	ULONG n, i;
	if (handle == NULL || rsa_csp_listProvider(handle, &v) != S_OK)
		return NULL;
	n = v.u.parray->rgsabound[0].cElements;
	a = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "java/lang/String"), NULL);
	for (i = 0; i < n; i++)
		(*env)->SetObjectArrayElement(env, a, i, to_jstring(env, ((VARIANT *) v.u.parray->pvData)[i].u.bstrVal));
	oa_variant_clear(&v);
	return a;
}
