/*
 * Stand-in for a GM/T 0016 (SKF) USB key driver library, as 003
 * framework.crypto.impl.ukey.UsbKeySKFImpl loads it through ISKF from the path its caller gives.
 * Only the SKF_* functions that class calls are here.
 *
 * One simulated key: a serial number, one application ("APP1") with a user PIN ("12345678",
 * 6 tries; a wrong PIN counts the tries down, the right one resets them, none left locks it),
 * containers made by SKF_CreateContainer, an SM2 signing pair per container made by
 * SKF_GenECCKeyPair, an SM2 encryption pair per container brought in by SKF_ImportECCKeyPair (the
 * envelope's SM4 key is opened with the container's signing key), the two certificates of a
 * container, and application files. SM2, SM3 and SM4 are OpenSSL 3 libcrypto's.
 *
 * The key's state is kept in files, so several processes see one key: in the directory named by
 * the environment variable SKF_KEY_DIR, or else in "skfkey" next to this library. Layout:
 * serial; APP1/pin (PIN, tries left); APP1/containers/NAME/{sign,enc}.pem (PKCS#8 keys) and
 * {sign,enc}.cer; APP1/files/NAME.
 */
#define _GNU_SOURCE
#include <dirent.h>
#include <dlfcn.h>
#include <errno.h>
#include <limits.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

#include <openssl/core_names.h>
#include <openssl/ec.h>
#include <openssl/evp.h>
#include <openssl/param_build.h>
#include <openssl/pem.h>
#include <openssl/rand.h>

/* Paths are the key directory and names of at most 64 characters: they fit. */
#pragma GCC diagnostic ignored "-Wformat-truncation"

#define SAR_OK 0
#define SAR_FAIL 0x0A000001
#define SAR_FILEERR 0x0A000004
#define SAR_INVALIDHANDLEERR 0x0A000005
#define SAR_INVALIDPARAMERR 0x0A000006
#define SAR_NAMELENERR 0x0A000009
#define SAR_NOTSUPPORTYETERR 0x0A000003
#define SAR_INDATALENERR 0x0A000010
#define SAR_INDATAERR 0x0A000011
#define SAR_KEYNOTFOUNTERR 0x0A00001B
#define SAR_BUFFER_TOO_SMALL 0x0A000020
#define SAR_PIN_INCORRECT 0x0A000024
#define SAR_PIN_LOCKED 0x0A000025
#define SAR_USER_TYPE_INVALID 0x0A00002A
#define SAR_USER_NOT_LOGGED_IN 0x0A00002D
#define SAR_APPLICATION_NOT_EXISTS 0x0A00002E
#define SAR_FILE_ALREADY_EXIST 0x0A00002F
#define SAR_FILE_NOT_EXIST 0x0A000031

#define SGD_SM2_1 0x00020200
#define SGD_SM4_ECB 0x00000401
#define DEV_NAME "USBKey0"
#define APP_NAME "APP1"
#define DEFAULT_PIN "12345678"
#define MAX_TRIES 6

typedef uint32_t ULONG;
typedef struct { uint8_t major, minor; } VERSION;
typedef struct {
	VERSION Version;
	char Manufacturer[64], Issuer[64], Label[32], SerialNumber[32];
	VERSION HWVersion, FirmwareVersion;
	ULONG AlgSymCap, AlgAsymCap, AlgHashCap, DevAuthAlgId, TotalSpace, FreeSpace;
	uint8_t Reserved[64];
} DEVINFO;
typedef struct { ULONG BitLen; uint8_t X[64], Y[64]; } ECCPUBLICKEYBLOB;
typedef struct { uint8_t r[64], s[64]; } ECCSIGNATUREBLOB;
typedef struct { uint8_t X[64], Y[64], HASH[32]; ULONG CipherLen; uint8_t Cipher[16]; } ECCCIPHERBLOB;
typedef struct {
	ULONG Version, ulSymmAlgID, ulBits;
	uint8_t cbEncryptedPriKey[64];
	ECCPUBLICKEYBLOB PubKey;
	ECCCIPHERBLOB ECCCipherBlob;
} ENVELOPEDKEYBLOB;
_Static_assert(sizeof(DEVINFO) == 288, "DevInfoStru layout");
_Static_assert(sizeof(ENVELOPEDKEYBLOB) == 388, "EnvKeyBlobStru layout");

enum { H_DEV = 0x5346444B, H_APP = 0x5346414B, H_CON = 0x5346434B };
/* A device, application or container handle: its directory; an application knows its login, a
 * container its application. */
typedef struct HANDLE { uint32_t kind; int logged; struct HANDLE *app; char dir[PATH_MAX]; } HANDLE;

static char keydir[PATH_MAX];

static const char *key_dir(void) {
	if (!keydir[0]) {
		const char *env = getenv("SKF_KEY_DIR");
		Dl_info info;
		if (env && *env) {
			snprintf(keydir, sizeof keydir, "%s", env);
		} else if (dladdr((void *) key_dir, &info) && info.dli_fname) {
			char *slash;
			snprintf(keydir, sizeof keydir, "%s", info.dli_fname);
			slash = strrchr(keydir, '/');
			snprintf(slash ? slash + 1 : keydir, sizeof keydir - (slash ? slash + 1 - keydir : 0), "skfkey");
		} else {
			snprintf(keydir, sizeof keydir, "skfkey");
		}
	}
	return keydir;
}

static int read_all(const char *path, uint8_t *buf, size_t cap, size_t *len) {
	FILE *f = fopen(path, "rb");
	if (!f)
		return -1;
	*len = fread(buf, 1, cap, f);
	fclose(f);
	return 0;
}

/* Writes through a temporary file and a rename, so another process never reads half a file. */
static int write_all(const char *path, const void *buf, size_t len) {
	char tmp[PATH_MAX + 32];
	const char *slash = strrchr(path, '/');
	FILE *f;
	snprintf(tmp, sizeof tmp, "%.*s.tmp%d.%s", (int) (slash + 1 - path), path, (int) getpid(), slash + 1);
	if (!(f = fopen(tmp, "wb")))
		return -1;
	if (fwrite(buf, 1, len, f) != len) {
		fclose(f);
		return -1;
	}
	if (fclose(f) || rename(tmp, path))
		return -1;
	return 0;
}

static int exists(const char *path) {
	struct stat st;
	return stat(path, &st) == 0;
}

/* The key as it comes from the factory: a serial number, one application with the default PIN. */
static int ensure_key(void) {
	char p[PATH_MAX], serial[32];
	unsigned char r[6];
	snprintf(p, sizeof p, "%s/serial", key_dir());
	if (exists(p))
		return 0;
	mkdir(key_dir(), 0700);
	snprintf(p, sizeof p, "%s/" APP_NAME, key_dir());
	mkdir(p, 0700);
	snprintf(p, sizeof p, "%s/" APP_NAME "/containers", key_dir());
	mkdir(p, 0700);
	snprintf(p, sizeof p, "%s/" APP_NAME "/files", key_dir());
	mkdir(p, 0700);
	snprintf(p, sizeof p, "%s/" APP_NAME "/pin", key_dir());
	if (write_all(p, DEFAULT_PIN "\n6\n", strlen(DEFAULT_PIN "\n6\n")))
		return -1;
	RAND_bytes(r, sizeof r);
	snprintf(serial, sizeof serial, "SKF%02X%02X%02X%02X%02X%02X", r[0], r[1], r[2], r[3], r[4], r[5]);
	snprintf(p, sizeof p, "%s/serial", key_dir());
	return write_all(p, serial, strlen(serial));
}

/* Puts the names in a list of names each ended by 0x00, the list ended by one more 0x00. */
static ULONG name_list(const char *names, size_t len, uint8_t *buf, ULONG *size) {
	ULONG need = (ULONG) len + 1;
	if (!size)
		return SAR_INVALIDPARAMERR;
	if (buf) {
		if (*size < need) {
			*size = need;
			return SAR_BUFFER_TOO_SMALL;
		}
		memcpy(buf, names, len);
		buf[len] = 0;
	}
	*size = need;
	return SAR_OK;
}

static int cmp_names(const void *a, const void *b) {
	return strcmp(*(char *const *) a, *(char *const *) b);
}

/* The directories (or files) in a directory, sorted, as a name list. */
static ULONG dir_list(const char *dir, int dirs, uint8_t *buf, ULONG *size) {
	char *names[1024], list[65536], p[PATH_MAX];
	struct stat st;
	size_t n = 0, len = 0, i;
	struct dirent *e;
	DIR *d = opendir(dir);
	if (!d)
		return SAR_FILEERR;
	while ((e = readdir(d)) && n < 1024)
		if (e->d_name[0] != '.' && snprintf(p, sizeof p, "%s/%s", dir, e->d_name) > 0 && !stat(p, &st)
				&& (dirs ? S_ISDIR(st.st_mode) : S_ISREG(st.st_mode)))
			names[n++] = strdup(e->d_name);
	closedir(d);
	qsort(names, n, sizeof *names, cmp_names);
	for (i = 0; i < n; i++) {
		size_t l = strlen(names[i]) + 1;
		if (len + l < sizeof list) {
			memcpy(list + len, names[i], l);
			len += l;
		}
		free(names[i]);
	}
	return name_list(list, len, buf, size);
}

static int good_name(const char *name) {
	return name && *name && *name != '.' && strlen(name) <= 64 && !strchr(name, '/');
}

static HANDLE *handle(void *h, uint32_t kind) {
	HANDLE *x = h;
	return x && x->kind == kind ? x : NULL;
}

static HANDLE *new_handle(uint32_t kind, const char *dir) {
	HANDLE *h = calloc(1, sizeof *h);
	h->kind = kind;
	snprintf(h->dir, sizeof h->dir, "%s", dir);
	return h;
}

static ULONG close_handle(void *h, uint32_t kind) {
	HANDLE *x = handle(h, kind);
	if (!x)
		return SAR_INVALIDHANDLEERR;
	x->kind = 0;
	free(x);
	return SAR_OK;
}

/* The user PIN was verified on the container's application. */
static int logged_in(HANDLE *con) {
	return handle(con->app, H_APP) && con->app->logged;
}

/* ---- SM2 keys ---- */

static EVP_PKEY *key_from_d(const uint8_t d[32], uint8_t pub[65]) {
	EC_GROUP *g = EC_GROUP_new_by_curve_name(NID_sm2);
	BIGNUM *bd = BN_bin2bn(d, 32, NULL);
	EC_POINT *p = EC_POINT_new(g);
	OSSL_PARAM_BLD *b = OSSL_PARAM_BLD_new();
	OSSL_PARAM *params = NULL;
	EVP_PKEY_CTX *ctx = EVP_PKEY_CTX_new_from_name(NULL, "SM2", NULL);
	EVP_PKEY *k = NULL;
	uint8_t tmp[65];
	if (!pub)
		pub = tmp;
	if (!BN_is_zero(bd) && BN_cmp(bd, EC_GROUP_get0_order(g)) < 0
			&& EC_POINT_mul(g, p, bd, NULL, NULL, NULL)
			&& EC_POINT_point2oct(g, p, POINT_CONVERSION_UNCOMPRESSED, pub, 65, NULL) == 65
			&& OSSL_PARAM_BLD_push_utf8_string(b, OSSL_PKEY_PARAM_GROUP_NAME, "SM2", 0)
			&& OSSL_PARAM_BLD_push_BN(b, OSSL_PKEY_PARAM_PRIV_KEY, bd)
			&& OSSL_PARAM_BLD_push_octet_string(b, OSSL_PKEY_PARAM_PUB_KEY, pub, 65)
			&& (params = OSSL_PARAM_BLD_to_param(b))
			&& EVP_PKEY_fromdata_init(ctx) > 0)
		EVP_PKEY_fromdata(ctx, &k, EVP_PKEY_KEYPAIR, params);
	EVP_PKEY_CTX_free(ctx);
	OSSL_PARAM_free(params);
	OSSL_PARAM_BLD_free(b);
	EC_POINT_free(p);
	BN_free(bd);
	EC_GROUP_free(g);
	return k;
}

static int key_d(EVP_PKEY *k, uint8_t d[32]) {
	BIGNUM *bd = NULL;
	int ok = EVP_PKEY_get_bn_param(k, OSSL_PKEY_PARAM_PRIV_KEY, &bd) && BN_bn2binpad(bd, d, 32) == 32;
	BN_clear_free(bd);
	return ok;
}

/* A container's key file, as an SM2 key whatever type the PEM reader gave it. */
static EVP_PKEY *load_key(HANDLE *con, const char *which) {
	char p[PATH_MAX + 16];
	uint8_t d[32];
	EVP_PKEY *k, *sm2 = NULL;
	FILE *f;
	snprintf(p, sizeof p, "%s/%s.pem", con->dir, which);
	if (!(f = fopen(p, "r")))
		return NULL;
	k = PEM_read_PrivateKey(f, NULL, NULL, NULL);
	fclose(f);
	if (k && key_d(k, d))
		sm2 = key_from_d(d, NULL);
	EVP_PKEY_free(k);
	OPENSSL_cleanse(d, sizeof d);
	return sm2;
}

static int save_key(HANDLE *con, const char *which, EVP_PKEY *k) {
	char p[PATH_MAX + 16];
	BIO *b = BIO_new(BIO_s_mem());
	char *data;
	long len;
	int rc = -1;
	snprintf(p, sizeof p, "%s/%s.pem", con->dir, which);
	if (PEM_write_bio_PrivateKey(b, k, NULL, NULL, 0, NULL, NULL) && (len = BIO_get_mem_data(b, &data)) > 0)
		rc = write_all(p, data, (size_t) len);
	BIO_free(b);
	return rc;
}

/* ---- devices and applications ---- */

ULONG SKF_EnumDev(int bPresent, uint8_t *szNameList, ULONG *pulSize) {
	(void) bPresent;
	if (ensure_key())
		return SAR_FILEERR;
	return name_list(DEV_NAME "", sizeof DEV_NAME, szNameList, pulSize);
}

ULONG SKF_ConnectDev(const char *szName, void **phDev) {
	if (!szName || !phDev)
		return SAR_INVALIDPARAMERR;
	if (strcmp(szName, DEV_NAME))
		return SAR_INVALIDPARAMERR;
	if (ensure_key())
		return SAR_FILEERR;
	*phDev = new_handle(H_DEV, key_dir());
	return SAR_OK;
}

ULONG SKF_DisConnectDev(void *hDev) {
	return close_handle(hDev, H_DEV);
}

ULONG SKF_GetDevInfo(void *hDev, DEVINFO *info) {
	HANDLE *dev = handle(hDev, H_DEV);
	char p[PATH_MAX + 16];
	size_t len = 0;
	if (!dev)
		return SAR_INVALIDHANDLEERR;
	if (!info)
		return SAR_INVALIDPARAMERR;
	memset(info, 0, sizeof *info);
	snprintf(p, sizeof p, "%s/serial", dev->dir);
	if (read_all(p, (uint8_t *) info->SerialNumber, sizeof info->SerialNumber - 1, &len))
		return SAR_FILEERR;
	info->Version.major = info->HWVersion.major = info->FirmwareVersion.major = 1;
	strcpy(info->Manufacturer, "SKF stand-in");
	strcpy(info->Issuer, "SKF stand-in");
	strcpy(info->Label, DEV_NAME);
	info->AlgSymCap = SGD_SM4_ECB;
	info->AlgAsymCap = SGD_SM2_1 | 0x00020800;
	info->AlgHashCap = 1;
	info->TotalSpace = info->FreeSpace = 65536;
	return SAR_OK;
}

ULONG SKF_EnumApplication(void *hDev, uint8_t *szAppName, ULONG *pulSize) {
	HANDLE *dev = handle(hDev, H_DEV);
	if (!dev)
		return SAR_INVALIDHANDLEERR;
	return dir_list(dev->dir, 1, szAppName, pulSize);
}

ULONG SKF_OpenApplication(void *hDev, const char *szAppName, void **phApp) {
	HANDLE *dev = handle(hDev, H_DEV);
	char p[PATH_MAX];
	if (!dev)
		return SAR_INVALIDHANDLEERR;
	if (!good_name(szAppName) || !phApp)
		return SAR_INVALIDPARAMERR;
	snprintf(p, sizeof p, "%s/%s", dev->dir, szAppName);
	if (!exists(p))
		return SAR_APPLICATION_NOT_EXISTS;
	*phApp = new_handle(H_APP, p);
	return SAR_OK;
}

ULONG SKF_CloseApplication(void *hApp) {
	return close_handle(hApp, H_APP);
}

ULONG SKF_VerifyPIN(void *hApp, ULONG ulPINType, const char *szPIN, ULONG *pulRetryCount) {
	HANDLE *app = handle(hApp, H_APP);
	char p[PATH_MAX + 16], data[128] = { 0 }, pin[64] = { 0 }, out[128];
	size_t len = 0;
	int left = 0;
	if (!app)
		return SAR_INVALIDHANDLEERR;
	if (ulPINType != 1)
		return SAR_USER_TYPE_INVALID;
	if (!szPIN || !pulRetryCount)
		return SAR_INVALIDPARAMERR;
	snprintf(p, sizeof p, "%s/pin", app->dir);
	if (read_all(p, (uint8_t *) data, sizeof data - 1, &len) || sscanf(data, "%63s %d", pin, &left) != 2)
		return SAR_FILEERR;
	app->logged = 0;
	if (left <= 0) {
		*pulRetryCount = 0;
		return SAR_PIN_LOCKED;
	}
	left = strcmp(pin, szPIN) ? left - 1 : MAX_TRIES;
	snprintf(out, sizeof out, "%s\n%d\n", pin, left);
	if (write_all(p, out, strlen(out)))
		return SAR_FILEERR;
	*pulRetryCount = (ULONG) left;
	if (left < MAX_TRIES)
		return left ? SAR_PIN_INCORRECT : SAR_PIN_LOCKED;
	app->logged = 1;
	return SAR_OK;
}

/* ---- containers ---- */

ULONG SKF_EnumContainer(void *hApp, uint8_t *szContainerName, ULONG *pulSize) {
	HANDLE *app = handle(hApp, H_APP);
	char p[PATH_MAX + 16];
	if (!app)
		return SAR_INVALIDHANDLEERR;
	snprintf(p, sizeof p, "%s/containers", app->dir);
	return dir_list(p, 1, szContainerName, pulSize);
}

static ULONG open_container(void *hApp, const char *name, void **phContainer, int create) {
	HANDLE *app = handle(hApp, H_APP), *con;
	char p[PATH_MAX];
	if (!app)
		return SAR_INVALIDHANDLEERR;
	if (!phContainer)
		return SAR_INVALIDPARAMERR;
	if (!good_name(name))
		return SAR_NAMELENERR;
	if (create && !app->logged)
		return SAR_USER_NOT_LOGGED_IN;
	snprintf(p, sizeof p, "%s/containers/%s", app->dir, name);
	if (create && mkdir(p, 0700))
		return errno == EEXIST ? SAR_FILE_ALREADY_EXIST : SAR_FILEERR;
	if (!create && !exists(p))
		return SAR_INVALIDPARAMERR;
	con = new_handle(H_CON, p);
	con->app = app;
	*phContainer = con;
	return SAR_OK;
}

ULONG SKF_CreateContainer(void *hApp, const char *szContainerName, void **phContainer) {
	return open_container(hApp, szContainerName, phContainer, 1);
}

ULONG SKF_OpenContainer(void *hApp, const char *szContainerName, void **phContainer) {
	return open_container(hApp, szContainerName, phContainer, 0);
}

ULONG SKF_CloseContainer(void *hContainer) {
	return close_handle(hContainer, H_CON);
}

/* Flag 1 is the signing certificate, 0 the encryption one. */
ULONG SKF_ImportCertificate(void *hContainer, int bSignFlag, const uint8_t *pbCert, ULONG ulCertLen) {
	HANDLE *con = handle(hContainer, H_CON);
	char p[PATH_MAX + 16];
	if (!con)
		return SAR_INVALIDHANDLEERR;
	if (!pbCert || !ulCertLen)
		return SAR_INVALIDPARAMERR;
	if (!logged_in(con))
		return SAR_USER_NOT_LOGGED_IN;
	snprintf(p, sizeof p, "%s/%s.cer", con->dir, bSignFlag ? "sign" : "enc");
	return write_all(p, pbCert, ulCertLen) ? SAR_FILEERR : SAR_OK;
}

/* An empty slot gives a length of 0. */
ULONG SKF_ExportCertificate(void *hContainer, int bSignFlag, uint8_t *pbCert, ULONG *pulCertLen) {
	HANDLE *con = handle(hContainer, H_CON);
	char p[PATH_MAX + 16];
	static uint8_t cert[65536];
	size_t len = 0;
	if (!con)
		return SAR_INVALIDHANDLEERR;
	if (!pulCertLen)
		return SAR_INVALIDPARAMERR;
	snprintf(p, sizeof p, "%s/%s.cer", con->dir, bSignFlag ? "sign" : "enc");
	if (read_all(p, cert, sizeof cert, &len))
		len = 0;
	if (pbCert) {
		if (*pulCertLen < len) {
			*pulCertLen = (ULONG) len;
			return SAR_BUFFER_TOO_SMALL;
		}
		memcpy(pbCert, cert, len);
	}
	*pulCertLen = (ULONG) len;
	return SAR_OK;
}

/* Makes the container's signing pair (SGD_SM2_1), replacing the one it had. */
ULONG SKF_GenECCKeyPair(void *hContainer, ULONG ulAlgId, ECCPUBLICKEYBLOB *pBlob) {
	HANDLE *con = handle(hContainer, H_CON);
	EVP_PKEY *k;
	uint8_t pub[65];
	size_t len = 0;
	ULONG rc = SAR_FAIL;
	if (!con)
		return SAR_INVALIDHANDLEERR;
	if (ulAlgId != SGD_SM2_1)
		return SAR_NOTSUPPORTYETERR;
	if (!pBlob)
		return SAR_INVALIDPARAMERR;
	if (!logged_in(con))
		return SAR_USER_NOT_LOGGED_IN;
	if (!(k = EVP_PKEY_Q_keygen(NULL, NULL, "SM2")))
		return SAR_FAIL;
	if (EVP_PKEY_get_octet_string_param(k, OSSL_PKEY_PARAM_PUB_KEY, pub, sizeof pub, &len) && len == 65) {
		memset(pBlob, 0, sizeof *pBlob);
		pBlob->BitLen = 256;
		memcpy(pBlob->X + 32, pub + 1, 32);
		memcpy(pBlob->Y + 32, pub + 33, 32);
		rc = save_key(con, "sign", k) ? SAR_FILEERR : SAR_OK;
	}
	EVP_PKEY_free(k);
	return rc;
}

/* Signs the 32-byte digest the caller gives (SM3 over Z and the message) with the signing key. */
ULONG SKF_ECCSignData(void *hContainer, const uint8_t *pbData, ULONG ulDataLen, ECCSIGNATUREBLOB *pSignature) {
	HANDLE *con = handle(hContainer, H_CON);
	EVP_PKEY *k;
	EVP_PKEY_CTX *ctx = NULL;
	ECDSA_SIG *sig = NULL;
	uint8_t der[80];
	const uint8_t *q = der;
	size_t len = sizeof der;
	ULONG rc = SAR_FAIL;
	if (!con)
		return SAR_INVALIDHANDLEERR;
	if (!pbData || !pSignature)
		return SAR_INVALIDPARAMERR;
	if (ulDataLen != 32)
		return SAR_INDATALENERR;
	if (!logged_in(con))
		return SAR_USER_NOT_LOGGED_IN;
	if (!(k = load_key(con, "sign")))
		return SAR_KEYNOTFOUNTERR;
	if ((ctx = EVP_PKEY_CTX_new(k, NULL)) && EVP_PKEY_sign_init(ctx) > 0
			&& EVP_PKEY_sign(ctx, der, &len, pbData, ulDataLen) > 0
			&& (sig = d2i_ECDSA_SIG(NULL, &q, (long) len))) {
		memset(pSignature, 0, sizeof *pSignature);
		BN_bn2binpad(ECDSA_SIG_get0_r(sig), pSignature->r + 32, 32);
		BN_bn2binpad(ECDSA_SIG_get0_s(sig), pSignature->s + 32, 32);
		rc = SAR_OK;
	}
	ECDSA_SIG_free(sig);
	EVP_PKEY_CTX_free(ctx);
	EVP_PKEY_free(k);
	return rc;
}

/* DER INTEGER of a 32-byte unsigned big-endian value. */
static size_t der_int(uint8_t *out, const uint8_t *v) {
	size_t i = 0, n;
	while (i < 31 && !v[i])
		i++;
	n = 32 - i;
	out[0] = 0x02;
	if (v[i] & 0x80) {
		out[1] = (uint8_t) (n + 1);
		out[2] = 0;
		memcpy(out + 3, v + i, n);
		return n + 3;
	}
	out[1] = (uint8_t) n;
	memcpy(out + 2, v + i, n);
	return n + 2;
}

/*
 * Brings in the container's encryption pair from its envelope: the SM4 key is SM2-encrypted for
 * the container's signing key, the private key (right-aligned in 64 bytes) SM4-ECB-encrypted;
 * the key so opened must match the envelope's public key.
 */
ULONG SKF_ImportECCKeyPair(void *hContainer, const ENVELOPEDKEYBLOB *pEnv) {
	HANDLE *con = handle(hContainer, H_CON);
	const ECCCIPHERBLOB *c;
	EVP_PKEY *k, *enc = NULL;
	EVP_PKEY_CTX *ctx = NULL;
	EVP_CIPHER_CTX *sm4 = NULL;
	uint8_t der[160], body[160], sk[64], priv[64], pub[65];
	size_t n = 0, sklen = sizeof sk;
	int outl = 0;
	ULONG rc = SAR_INDATAERR;
	if (!con)
		return SAR_INVALIDHANDLEERR;
	if (!pEnv)
		return SAR_INVALIDPARAMERR;
	if (!logged_in(con))
		return SAR_USER_NOT_LOGGED_IN;
	if (pEnv->ulSymmAlgID != SGD_SM4_ECB)
		return SAR_NOTSUPPORTYETERR;
	c = &pEnv->ECCCipherBlob;
	if (c->CipherLen == 0 || c->CipherLen > sizeof c->Cipher)
		return SAR_INDATALENERR;
	if (!(k = load_key(con, "sign")))
		return SAR_KEYNOTFOUNTERR;
	/* SEQUENCE { INTEGER x, INTEGER y, OCTET STRING hash, OCTET STRING cipher } */
	n += der_int(body + n, c->X + 32);
	n += der_int(body + n, c->Y + 32);
	body[n++] = 0x04;
	body[n++] = 32;
	memcpy(body + n, c->HASH, 32);
	n += 32;
	body[n++] = 0x04;
	body[n++] = (uint8_t) c->CipherLen;
	memcpy(body + n, c->Cipher, c->CipherLen);
	n += c->CipherLen;
	der[0] = 0x30;
	der[1] = (uint8_t) n;
	memcpy(der + 2, body, n);
	if ((ctx = EVP_PKEY_CTX_new(k, NULL)) && EVP_PKEY_decrypt_init(ctx) > 0
			&& EVP_PKEY_decrypt(ctx, sk, &sklen, der, n + 2) > 0 && sklen == 16
			&& (sm4 = EVP_CIPHER_CTX_new())
			&& EVP_DecryptInit_ex(sm4, EVP_sm4_ecb(), NULL, sk, NULL) > 0
			&& EVP_CIPHER_CTX_set_padding(sm4, 0) > 0
			&& EVP_DecryptUpdate(sm4, priv, &outl, pEnv->cbEncryptedPriKey, 64) > 0 && outl == 64
			&& (enc = key_from_d(priv + 32, pub))) {
		if (memcmp(pub + 1, pEnv->PubKey.X + 32, 32) || memcmp(pub + 33, pEnv->PubKey.Y + 32, 32))
			rc = SAR_INDATAERR;
		else
			rc = save_key(con, "enc", enc) ? SAR_FILEERR : SAR_OK;
	}
	OPENSSL_cleanse(sk, sizeof sk);
	OPENSSL_cleanse(priv, sizeof priv);
	EVP_CIPHER_CTX_free(sm4);
	EVP_PKEY_CTX_free(ctx);
	EVP_PKEY_free(enc);
	EVP_PKEY_free(k);
	return rc;
}

/* ---- files ---- */

static ULONG file_path(void *hApp, const char *name, char *p, size_t cap, int write) {
	HANDLE *app = handle(hApp, H_APP);
	if (!app)
		return SAR_INVALIDHANDLEERR;
	if (!good_name(name))
		return SAR_NAMELENERR;
	if (write && !app->logged)
		return SAR_USER_NOT_LOGGED_IN;
	snprintf(p, cap, "%s/files/%s", app->dir, name);
	return SAR_OK;
}

ULONG SKF_EnumFiles(void *hApp, uint8_t *szFileList, ULONG *pulSize) {
	HANDLE *app = handle(hApp, H_APP);
	char p[PATH_MAX + 16];
	if (!app)
		return SAR_INVALIDHANDLEERR;
	snprintf(p, sizeof p, "%s/files", app->dir);
	return dir_list(p, 0, szFileList, pulSize);
}

/* A file of ulFileSize zero bytes; the rights are those of the application's user. */
ULONG SKF_CreateFile(void *hApp, const char *szFileName, ULONG ulFileSize, ULONG ulReadRights, ULONG ulWriteRights) {
	char p[PATH_MAX + 16];
	uint8_t *zero;
	ULONG rc = file_path(hApp, szFileName, p, sizeof p, 1);
	(void) ulReadRights;
	(void) ulWriteRights;
	if (rc)
		return rc;
	if (exists(p))
		return SAR_FILE_ALREADY_EXIST;
	zero = calloc(1, ulFileSize + 1);
	rc = write_all(p, zero, ulFileSize) ? SAR_FILEERR : SAR_OK;
	free(zero);
	return rc;
}

ULONG SKF_WriteFile(void *hApp, const char *szFileName, ULONG ulOffset, const uint8_t *pbData, ULONG ulSize) {
	char p[PATH_MAX + 16];
	struct stat st;
	FILE *f;
	ULONG rc = file_path(hApp, szFileName, p, sizeof p, 1);
	if (rc)
		return rc;
	if (stat(p, &st))
		return SAR_FILE_NOT_EXIST;
	if ((uint64_t) ulOffset + ulSize > (uint64_t) st.st_size || (ulSize && !pbData))
		return SAR_INDATALENERR;
	if (!(f = fopen(p, "r+b")))
		return SAR_FILEERR;
	rc = fseek(f, (long) ulOffset, SEEK_SET) || fwrite(pbData, 1, ulSize, f) != ulSize ? SAR_FILEERR : SAR_OK;
	return fclose(f) ? SAR_FILEERR : rc;
}

ULONG SKF_DeleteFile(void *hApp, const char *szFileName) {
	char p[PATH_MAX + 16];
	ULONG rc = file_path(hApp, szFileName, p, sizeof p, 1);
	if (rc)
		return rc;
	return unlink(p) ? SAR_FILE_NOT_EXIST : SAR_OK;
}
