/*
 * Stand-in for a GM/T 0018 (SDF) cipher device and its vendor library, as the 005 HSM drivers and
 * 003 StandardHSM call it through JNA. It does real cryptography with OpenSSL 3 libcrypto:
 * SM2 (sign, verify, encrypt, decrypt on the SM2 curve), SM3, SM4 (ECB, CBC, no padding) and raw RSA.
 *
 * Internal keys: for each key index a signing and an encryption SM2 key pair and RSA key pair
 * (2048 bits), kept in the directory named by the environment variable SDF_KEY_DIR (default
 * ./sdfkeys) and made on first use. The access password of an index is set by its first
 * SDF_GetPrivateKeyAccessRight and kept next to the keys; another password answers SDR_PRKRERR,
 * and a private key operation without the access right answers SDR_PARDENY.
 *
 * One source for every layout; the Makefile builds it once per vendor library name with:
 *   ECCLEN=32|64   bytes of each ECC field (a 32-byte value sits at the end of a 64-byte field, but see ECC_FRONT)
 *   ECC_FRONT      a 32-byte ECC value sits at the front of its ECCLEN-byte field, not at the end
 *   SM4_ECB=...    the algorithm id the vendor gives SM4 in ECB mode (CBC is the next id)
 *   RSA_USAGE      the internal RSA operations take a key usage argument after the index
 *   ACCESS_USAGE   SDF_Get/ReleasePrivateKeyAccessRight take a key usage argument before the index
 *   RSA_RIGHT_OFFSET, ECC_RIGHT_OFFSET  the access right to RSA (SM2) key i is asked for as
 *                  index i + the offset; that index takes the password of key i
 *   INT_HANDLES    device, session and key handles are 32-bit integers, not pointers
 *   CLEN=...       bytes of the ECCCipher field C (136 by default)
 */
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <pthread.h>
#include <sys/stat.h>
#include <openssl/bn.h>
#include <openssl/ec.h>
#include <openssl/evp.h>
#include <openssl/obj_mac.h>
#include <openssl/rand.h>
#include <openssl/core_names.h>

#ifndef ECCLEN
#define ECCLEN 64
#endif
#ifndef SM4_ECB
#define SM4_ECB 0x401
#endif
#define SM4_CBC (SM4_ECB + 1)
#ifndef CLEN
#define CLEN 136
#endif
#ifndef RSA_RIGHT_OFFSET
#define RSA_RIGHT_OFFSET 0
#endif
#ifdef ECC_FRONT
#define ECC_AT 0
#else
#define ECC_AT (ECCLEN - 32)
#endif
#ifndef ECC_RIGHT_OFFSET
#define ECC_RIGHT_OFFSET 0
#endif
#ifdef INT_HANDLES
typedef uint32_t HANDLE;
#else
typedef void *HANDLE;
#endif
#define SGD_RSA_ENC 0x10200

#define SDR_OK 0
#define SDR_BASE 0x01000000
#define SDR_UNKNOWERR (SDR_BASE + 0x01)
#define SDR_PARDENY (SDR_BASE + 0x07)
#define SDR_KEYNOTEXIST (SDR_BASE + 0x08)
#define SDR_ALGNOTSUPPORT (SDR_BASE + 0x09)
#define SDR_PKOPERR (SDR_BASE + 0x0B)
#define SDR_SKOPERR (SDR_BASE + 0x0C)
#define SDR_VERIFYERR (SDR_BASE + 0x0E)
#define SDR_SYMOPERR (SDR_BASE + 0x0F)
#define SDR_KEYERR (SDR_BASE + 0x15)
#define SDR_ENCDATAERR (SDR_BASE + 0x16)
#define SDR_PRKRERR (SDR_BASE + 0x18)
#define SDR_NOBUFFER (SDR_BASE + 0x1C)
#define SDR_INARGERR (SDR_BASE + 0x1D)

typedef struct { uint32_t bits; uint8_t x[ECCLEN], y[ECCLEN]; } ECCrefPublicKey;
typedef struct { uint32_t bits; uint8_t D[ECCLEN]; } ECCrefPrivateKey;
typedef struct { uint8_t r[ECCLEN], s[ECCLEN]; } ECCSignature;
typedef struct { uint8_t x[ECCLEN], y[ECCLEN], M[32]; uint32_t L; uint8_t C[CLEN]; } ECCCipher;
typedef struct { uint32_t bits; uint8_t m[256], e[256]; } RSArefPublicKey;
typedef struct { uint32_t bits; uint8_t m[256], e[256], d[256], p[128], q[128], dp[128], dq[128], qinv[128]; } RSArefPrivateKey;

/* handles are numbers 1.. into these tables, passed as pointers or as 32-bit integers */
#define MAX_RIGHTS 64
#define MAX_SESSIONS 256
#define MAX_KEYS 1024
typedef struct { int n; uint32_t rights[MAX_RIGHTS]; } Session;
typedef struct { uint32_t len; uint8_t k[32]; } Key;
static Session *sessions[MAX_SESSIONS];
static Key *keys[MAX_KEYS];
#define DEVICE ((HANDLE) (uintptr_t) 1)
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static EC_GROUP *grp;

/* ---- helpers ---- */

static const char *keydir(void)
{
	const char *d = getenv("SDF_KEY_DIR");
	return d && *d ? d : "sdfkeys";
}

static void path(char *buf, size_t n, unsigned idx, const char *kind)
{
	snprintf(buf, n, "%s/%u.%s", keydir(), idx, kind);
}

/* reads up to max hex lines of a key file into BIGNUMs; returns how many were read */
static int read_bns(const char *file, BIGNUM **v, int max)
{
	char line[2048];
	int i = 0;
	FILE *f = fopen(file, "r");
	if (!f)
		return 0;
	while (i < max && fgets(line, sizeof line, f)) {
		line[strcspn(line, "\r\n")] = 0;
		if (!BN_hex2bn(&v[i], line))
			break;
		i++;
	}
	fclose(f);
	return i;
}

static int write_bns(const char *file, BIGNUM **v, int n)
{
	FILE *f;
	mkdir(keydir(), 0700);
	f = fopen(file, "w");
	if (!f)
		return 0;
	for (int i = 0; i < n; i++) {
		char *h = BN_bn2hex(v[i]);
		fprintf(f, "%s\n", h);
		OPENSSL_free(h);
	}
	return fclose(f) == 0;
}

static const EC_GROUP *group(void)
{
	if (!grp)
		grp = EC_GROUP_new_by_curve_name(NID_sm2);
	return grp;
}

static void put(uint8_t *field, int flen, const BIGNUM *v, int vlen)
{
	memset(field, 0, flen);
	BN_bn2binpad(v, field + flen - vlen, vlen);
}

/* a 32-byte ECC value in its ECCLEN-byte field, at ECC_AT */
static void put_ecc(uint8_t *field, const BIGNUM *v)
{
	memset(field, 0, ECCLEN);
	BN_bn2binpad(v, field + ECC_AT, 32);
}

static BIGNUM *get_ecc(const uint8_t *field)
{
	return BN_bin2bn(field + ECC_AT, 32, NULL);
}

static BIGNUM *rand_scalar(void)
{
	BIGNUM *k = BN_new(), *lim = BN_dup(EC_GROUP_get0_order(group()));
	BN_sub_word(lim, 2);
	BN_priv_rand_range(k, lim);
	BN_add_word(k, 1);
	BN_free(lim);
	return k;
}

static EC_POINT *mul_g(const BIGNUM *d)
{
	EC_POINT *p = EC_POINT_new(group());
	EC_POINT_mul(group(), p, d, NULL, NULL, NULL);
	return p;
}

static void point_xy(const EC_POINT *p, BIGNUM *x, BIGNUM *y)
{
	EC_POINT_get_affine_coordinates(group(), p, x, y, NULL);
}

static void put_pub(ECCrefPublicKey *pub, const BIGNUM *d)
{
	EC_POINT *p = mul_g(d);
	BIGNUM *x = BN_new(), *y = BN_new();
	point_xy(p, x, y);
	pub->bits = 256;
	put_ecc(pub->x, x);
	put_ecc(pub->y, y);
	BN_free(x);
	BN_free(y);
	EC_POINT_free(p);
}

static EC_POINT *get_pub(const ECCrefPublicKey *pub)
{
	EC_POINT *p = EC_POINT_new(group());
	BIGNUM *x = get_ecc(pub->x), *y = get_ecc(pub->y);
	if (!EC_POINT_set_affine_coordinates(group(), p, x, y, NULL)) {
		EC_POINT_free(p);
		p = NULL;
	}
	BN_free(x);
	BN_free(y);
	return p;
}

/* the SM2 private key of an index ("sm2sign" or "sm2enc"), made on first use */
static BIGNUM *sm2_key(unsigned idx, const char *kind)
{
	char f[1024];
	BIGNUM *d = NULL;
	path(f, sizeof f, idx, kind);
	if (read_bns(f, &d, 1) == 1)
		return d;
	d = rand_scalar();
	write_bns(f, &d, 1);
	return d;
}

/* the RSA key of an index ("rsasign" or "rsaenc"): n e d p q dp dq qinv, made on first use */
#define RSA_PARTS 8
static const char *rsa_names[RSA_PARTS] = {
	OSSL_PKEY_PARAM_RSA_N, OSSL_PKEY_PARAM_RSA_E, OSSL_PKEY_PARAM_RSA_D,
	OSSL_PKEY_PARAM_RSA_FACTOR1, OSSL_PKEY_PARAM_RSA_FACTOR2, OSSL_PKEY_PARAM_RSA_EXPONENT1,
	OSSL_PKEY_PARAM_RSA_EXPONENT2, OSSL_PKEY_PARAM_RSA_COEFFICIENT1
};

static int rsa_gen(int bits, BIGNUM **v)
{
	EVP_PKEY *k = EVP_PKEY_Q_keygen(NULL, NULL, "RSA", (size_t) bits);
	int ok = k != NULL;
	for (int i = 0; ok && i < RSA_PARTS; i++)
		ok = EVP_PKEY_get_bn_param(k, rsa_names[i], &v[i]);
	EVP_PKEY_free(k);
	return ok;
}

static void free_bns(BIGNUM **v, int n)
{
	for (int i = 0; i < n; i++) {
		BN_clear_free(v[i]);
		v[i] = NULL;
	}
}

static int rsa_key(unsigned idx, const char *kind, BIGNUM **v)
{
	char f[1024];
	path(f, sizeof f, idx, kind);
	if (read_bns(f, v, RSA_PARTS) == RSA_PARTS)
		return 1;
	free_bns(v, RSA_PARTS);
	return rsa_gen(2048, v) && write_bns(f, v, RSA_PARTS);
}

static void put_rsa_pub(RSArefPublicKey *pub, BIGNUM **v)
{
	pub->bits = BN_num_bits(v[0]);
	put(pub->m, 256, v[0], 256);
	put(pub->e, 256, v[1], 256);
}

/* out = in ^ exp mod n, as many bytes as the modulus */
static int rsa_raw(const uint8_t *in, unsigned len, const BIGNUM *exp, const BIGNUM *n, uint8_t *out, uint32_t *outlen)
{
	BN_CTX *ctx = BN_CTX_new();
	BIGNUM *a = BN_bin2bn(in, len, NULL), *r = BN_new();
	int nb = BN_num_bytes(n), ok = BN_cmp(a, n) < 0 && BN_mod_exp(r, a, exp, n, ctx);
	if (ok) {
		BN_bn2binpad(r, out, nb);
		*outlen = nb;
	}
	BN_free(a);
	BN_free(r);
	BN_CTX_free(ctx);
	return ok;
}

static int sm3(const uint8_t *a, size_t alen, const uint8_t *b, size_t blen, const uint8_t *c, size_t clen, uint8_t *md)
{
	EVP_MD_CTX *ctx = EVP_MD_CTX_new();
	int ok = EVP_DigestInit_ex(ctx, EVP_sm3(), NULL) && EVP_DigestUpdate(ctx, a, alen)
		&& EVP_DigestUpdate(ctx, b, blen) && EVP_DigestUpdate(ctx, c, clen)
		&& EVP_DigestFinal_ex(ctx, md, NULL);
	EVP_MD_CTX_free(ctx);
	return ok;
}

/* SM2 key derivation of GM/T 0003.4 over x2 || y2; returns 0 when the key stream is all zero */
static int kdf(const uint8_t *z, uint8_t *t, size_t klen)
{
	uint8_t md[32], ct[4];
	int nz = 0;
	for (uint32_t i = 1, off = 0; off < klen; i++, off += 32) {
		ct[0] = i >> 24; ct[1] = i >> 16; ct[2] = i >> 8; ct[3] = i;
		sm3(z, 64, ct, 4, NULL, 0, md);
		memcpy(t + off, md, klen - off < 32 ? klen - off : 32);
	}
	for (size_t i = 0; i < klen; i++)
		nz |= t[i];
	return nz != 0;
}

/* (x2, y2) of a point as 64 bytes */
static void xy64(const EC_POINT *p, uint8_t *z)
{
	BIGNUM *x = BN_new(), *y = BN_new();
	point_xy(p, x, y);
	BN_bn2binpad(x, z, 32);
	BN_bn2binpad(y, z + 32, 32);
	BN_free(x);
	BN_free(y);
}

/* SM2 encryption (C1, C3, C2 in the ECCCipher fields x/y, M, C) */
static int sm2_encrypt(const EC_POINT *pub, const uint8_t *m, unsigned len, ECCCipher *c)
{
	uint8_t z[64], t[CLEN];
	int ok = 0;
	if (len == 0 || len > sizeof c->C)
		return 0;
	memset(c, 0, sizeof *c);
	while (!ok) {
		BIGNUM *k = rand_scalar(), *x = BN_new(), *y = BN_new();
		EC_POINT *c1 = mul_g(k), *s = EC_POINT_new(group());
		EC_POINT_mul(group(), s, NULL, pub, k, NULL);
		xy64(s, z);
		ok = kdf(z, t, len);
		if (ok) {
			point_xy(c1, x, y);
			put_ecc(c->x, x);
			put_ecc(c->y, y);
			for (unsigned i = 0; i < len; i++)
				c->C[i] = m[i] ^ t[i];
			c->L = len;
			sm3(z, 32, m, len, z + 32, 32, c->M);
		}
		BN_free(k); BN_free(x); BN_free(y);
		EC_POINT_free(c1); EC_POINT_free(s);
	}
	return 1;
}

static int sm2_decrypt(const BIGNUM *d, const ECCCipher *c, uint8_t *m, uint32_t *len)
{
	uint8_t z[64], t[CLEN], u[32];
	ECCrefPublicKey c1ref;
	EC_POINT *c1, *s;
	int ok;
	if (c->L == 0 || c->L > sizeof c->C)
		return 0;
	memcpy(c1ref.x, c->x, ECCLEN);
	memcpy(c1ref.y, c->y, ECCLEN);
	if (!(c1 = get_pub(&c1ref)))
		return 0;
	s = EC_POINT_new(group());
	EC_POINT_mul(group(), s, NULL, c1, d, NULL);
	xy64(s, z);
	ok = kdf(z, t, c->L);
	for (unsigned i = 0; i < c->L; i++)
		m[i] = c->C[i] ^ t[i];
	sm3(z, 32, m, c->L, z + 32, 32, u);
	ok = ok && memcmp(u, c->M, 32) == 0;
	if (ok)
		*len = c->L;
	EC_POINT_free(c1);
	EC_POINT_free(s);
	return ok;
}

/* SM2 signature of GM/T 0003.2 over the digest e */
static int sm2_sign(const BIGNUM *d, const uint8_t *e32, ECCSignature *sig)
{
	const BIGNUM *n = EC_GROUP_get0_order(group());
	BN_CTX *ctx = BN_CTX_new();
	BIGNUM *e = BN_bin2bn(e32, 32, NULL), *r = BN_new(), *s = BN_new(), *x = BN_new(), *t = BN_new();
	int ok = 0;
	while (!ok) {
		BIGNUM *k = rand_scalar();
		EC_POINT *p = mul_g(k);
		point_xy(p, x, NULL);
		BN_mod_add(r, e, x, n, ctx);
		BN_add(t, r, k);
		if (!BN_is_zero(r) && BN_cmp(t, n) != 0) {
			/* s = (1 + d)^-1 (k - r d) mod n */
			BN_copy(t, d);
			BN_add_word(t, 1);
			BN_mod_inverse(t, t, n, ctx);
			BN_mod_mul(x, r, d, n, ctx);
			BN_mod_sub(x, k, x, n, ctx);
			BN_mod_mul(s, t, x, n, ctx);
			ok = !BN_is_zero(s);
		}
		BN_free(k);
		EC_POINT_free(p);
	}
	put_ecc(sig->r, r);
	put_ecc(sig->s, s);
	BN_free(e); BN_free(r); BN_free(s); BN_free(x); BN_free(t);
	BN_CTX_free(ctx);
	return 1;
}

static int sm2_verify(const EC_POINT *pub, const uint8_t *e32, const ECCSignature *sig)
{
	const BIGNUM *n = EC_GROUP_get0_order(group());
	BN_CTX *ctx = BN_CTX_new();
	BIGNUM *e = BN_bin2bn(e32, 32, NULL), *r = get_ecc(sig->r), *s = get_ecc(sig->s);
	BIGNUM *t = BN_new(), *x = BN_new();
	EC_POINT *p = EC_POINT_new(group());
	int ok = !BN_is_zero(r) && BN_cmp(r, n) < 0 && !BN_is_zero(s) && BN_cmp(s, n) < 0;
	if (ok) {
		BN_mod_add(t, r, s, n, ctx);
		ok = !BN_is_zero(t) && EC_POINT_mul(group(), p, s, pub, t, ctx);
	}
	if (ok) {
		point_xy(p, x, NULL);
		BN_mod_add(t, e, x, n, ctx);
		ok = BN_cmp(t, r) == 0;
	}
	BN_free(e); BN_free(r); BN_free(s); BN_free(t); BN_free(x);
	EC_POINT_free(p);
	BN_CTX_free(ctx);
	return ok;
}

static Session *session(HANDLE h)
{
	uintptr_t n = (uintptr_t) h;
	return n >= 1 && n <= MAX_SESSIONS ? sessions[n - 1] : NULL;
}

static int has_right(Session *s, unsigned idx)
{
	for (int i = 0; i < s->n; i++)
		if (s->rights[i] == idx)
			return 1;
	return 0;
}

static Key *key(HANDLE h)
{
	uintptr_t n = (uintptr_t) h;
	return n >= 1 && n <= MAX_KEYS ? keys[n - 1] : NULL;
}

/* a new key handle in *ph, or SDR_NOBUFFER when the table is full */
static int new_key(const uint8_t *k, unsigned len, HANDLE *ph)
{
	for (uintptr_t i = 0; i < MAX_KEYS; i++)
		if (!keys[i]) {
			keys[i] = calloc(1, sizeof(Key));
			keys[i]->len = len;
			memcpy(keys[i]->k, k, len);
			*ph = (HANDLE) (i + 1);
			return SDR_OK;
		}
	return SDR_NOBUFFER;
}

#define BEGIN(h) Session *s = session(h); int ret = SDR_OK; if (!s) return SDR_INARGERR; pthread_mutex_lock(&lock);
#define END pthread_mutex_unlock(&lock); return ret;

/* ---- device and sessions ---- */

int SDF_OpenDevice(HANDLE *phDevice)
{
	*phDevice = DEVICE;
	return group() ? SDR_OK : SDR_UNKNOWERR;
}

int SDF_CloseDevice(HANDLE hDevice)
{
	return hDevice == DEVICE ? SDR_OK : SDR_INARGERR;
}

int SDF_OpenSession(HANDLE hDevice, HANDLE *phSession)
{
	int ret = SDR_NOBUFFER;
	if (hDevice != DEVICE)
		return SDR_INARGERR;
	pthread_mutex_lock(&lock);
	for (uintptr_t i = 0; i < MAX_SESSIONS && ret != SDR_OK; i++)
		if (!sessions[i]) {
			sessions[i] = calloc(1, sizeof(Session));
			*phSession = (HANDLE) (i + 1);
			ret = SDR_OK;
		}
	pthread_mutex_unlock(&lock);
	return ret;
}

int SDF_CloseSession(HANDLE hSession)
{
	BEGIN(hSession)
	sessions[(uintptr_t) hSession - 1] = NULL;
	free(s);
	END
}

int SDF_GenerateRandom(HANDLE hSession, uint32_t len, uint8_t *out)
{
	BEGIN(hSession)
	if (RAND_bytes(out, len) != 1)
		ret = SDR_UNKNOWERR;
	END
}

/* ---- private key access ---- */

#ifdef ACCESS_USAGE
int SDF_GetPrivateKeyAccessRight(HANDLE hSession, uint32_t usage, uint32_t idx, const void *pwd, uint32_t len)
#else
int SDF_GetPrivateKeyAccessRight(HANDLE hSession, uint32_t idx, const void *pwd, uint32_t len)
#endif
{
	char f[1024], given[256], kept[258];
	FILE *fp;
	BEGIN(hSession)
	if (len >= sizeof given) {
		ret = SDR_INARGERR;
		goto out;
	}
	memcpy(given, pwd, len);
	given[len] = 0;
	path(f, sizeof f, RSA_RIGHT_OFFSET && idx >= RSA_RIGHT_OFFSET ? idx - RSA_RIGHT_OFFSET
			: ECC_RIGHT_OFFSET && idx > ECC_RIGHT_OFFSET ? idx - ECC_RIGHT_OFFSET : idx, "pwd");
	if ((fp = fopen(f, "r"))) {
		if (!fgets(kept, sizeof kept, fp))
			kept[0] = 0;
		fclose(fp);
		kept[strcspn(kept, "\n")] = 0;
		if (strcmp(kept, given) != 0)
			ret = SDR_PRKRERR;
	} else {
		mkdir(keydir(), 0700);
		if (!(fp = fopen(f, "w")))
			ret = SDR_UNKNOWERR;
		else {
			fprintf(fp, "%s\n", given);
			fclose(fp);
		}
	}
	if (ret == SDR_OK && !has_right(s, idx) && s->n < MAX_RIGHTS)
		s->rights[s->n++] = idx;
out:
	END
}

#ifdef ACCESS_USAGE
int SDF_ReleasePrivateKeyAccessRight(HANDLE hSession, uint32_t usage, uint32_t idx)
#else
int SDF_ReleasePrivateKeyAccessRight(HANDLE hSession, uint32_t idx)
#endif
{
	BEGIN(hSession)
	for (int i = 0; i < s->n; i++)
		if (s->rights[i] == idx)
			s->rights[i] = s->rights[--s->n];
	END
}

/* ---- public keys and key pairs ---- */

static int export_ecc(HANDLE hSession, uint32_t idx, ECCrefPublicKey *pub, const char *kind)
{
	BIGNUM *d;
	BEGIN(hSession)
	d = sm2_key(idx, kind);
	put_pub(pub, d);
	BN_clear_free(d);
	END
}

int SDF_ExportSignPublicKey_ECC(HANDLE hSession, uint32_t idx, ECCrefPublicKey *pub)
{
	return export_ecc(hSession, idx, pub, "sm2sign");
}

int SDF_ExportEncPublicKey_ECC(HANDLE hSession, uint32_t idx, ECCrefPublicKey *pub)
{
	return export_ecc(hSession, idx, pub, "sm2enc");
}

static int export_rsa(HANDLE hSession, uint32_t idx, RSArefPublicKey *pub, const char *kind)
{
	BIGNUM *v[RSA_PARTS] = { 0 };
	BEGIN(hSession)
	if (rsa_key(idx, kind, v))
		put_rsa_pub(pub, v);
	else
		ret = SDR_KEYNOTEXIST;
	free_bns(v, RSA_PARTS);
	END
}

int SDF_ExportSignPublicKey_RSA(HANDLE hSession, uint32_t idx, RSArefPublicKey *pub)
{
	return export_rsa(hSession, idx, pub, "rsasign");
}

int SDF_ExportEncPublicKey_RSA(HANDLE hSession, uint32_t idx, RSArefPublicKey *pub)
{
	return export_rsa(hSession, idx, pub, "rsaenc");
}

int SDF_GenerateKeyPair_RSA(HANDLE hSession, uint32_t bits, RSArefPublicKey *pub, RSArefPrivateKey *pri)
{
	BIGNUM *v[RSA_PARTS] = { 0 };
	BEGIN(hSession)
	if (bits < 512 || bits > 2048 || bits % 8 || !rsa_gen(bits, v)) {
		ret = SDR_INARGERR;
		goto out;
	}
	put_rsa_pub(pub, v);
	pri->bits = pub->bits;
	memcpy(pri->m, pub->m, 256);
	memcpy(pri->e, pub->e, 256);
	put(pri->d, 256, v[2], 256);
	put(pri->p, 128, v[3], 128);
	put(pri->q, 128, v[4], 128);
	put(pri->dp, 128, v[5], 128);
	put(pri->dq, 128, v[6], 128);
	put(pri->qinv, 128, v[7], 128);
out:
	free_bns(v, RSA_PARTS);
	END
}

int SDF_GenerateKeyPair_ECC(HANDLE hSession, uint32_t alg, uint32_t bits, ECCrefPublicKey *pub, ECCrefPrivateKey *pri)
{
	BIGNUM *d;
	BEGIN(hSession)
	d = rand_scalar();
	put_pub(pub, d);
	pri->bits = 256;
	put_ecc(pri->D, d);
	BN_clear_free(d);
	END
}

/* ---- session keys ---- */

static int gen_key(uint32_t bits, uint8_t *k)
{
	return bits >= 8 && bits <= 256 && bits % 8 == 0 && RAND_bytes(k, bits / 8) == 1;
}

int SDF_GenerateKeyWithIPK_ECC(HANDLE hSession, uint32_t idx, uint32_t bits, ECCCipher *key, HANDLE *phKey)
{
	uint8_t k[32];
	BIGNUM *d;
	EC_POINT *p;
	BEGIN(hSession)
	if (!gen_key(bits, k)) {
		ret = SDR_INARGERR;
		goto out;
	}
	d = sm2_key(idx, "sm2enc");
	p = mul_g(d);
	sm2_encrypt(p, k, bits / 8, key);
	ret = new_key(k, bits / 8, phKey);
	EC_POINT_free(p);
	BN_clear_free(d);
out:
	END
}

int SDF_GenerateKeyWithEPK_ECC(HANDLE hSession, uint32_t bits, uint32_t alg, ECCrefPublicKey *pub, ECCCipher *key, HANDLE *phKey)
{
	uint8_t k[32];
	EC_POINT *p;
	BEGIN(hSession)
	if (!gen_key(bits, k) || !(p = get_pub(pub))) {
		ret = SDR_INARGERR;
		goto out;
	}
	sm2_encrypt(p, k, bits / 8, key);
	ret = new_key(k, bits / 8, phKey);
	EC_POINT_free(p);
out:
	END
}

int SDF_ImportKeyWithISK_ECC(HANDLE hSession, uint32_t idx, const ECCCipher *key, HANDLE *phKey)
{
	uint8_t k[CLEN];
	uint32_t len;
	BIGNUM *d;
	BEGIN(hSession)
	d = sm2_key(idx, "sm2enc");
	if (!sm2_decrypt(d, key, k, &len))
		ret = SDR_ENCDATAERR;
	else if (len > 32)
		ret = SDR_KEYERR;
	else
		ret = new_key(k, len, phKey);
	BN_clear_free(d);
	END
}

int SDF_ImportKey(HANDLE hSession, const uint8_t *k, uint32_t len, HANDLE *phKey)
{
	BEGIN(hSession)
	if (len == 0 || len > 32)
		ret = SDR_INARGERR;
	else
		ret = new_key(k, len, phKey);
	END
}

static int destroy_key(HANDLE hSession, HANDLE hKey)
{
	Key *k;
	BEGIN(hSession)
	if (!(k = key(hKey)))
		ret = SDR_INARGERR;
	else {
		keys[(uintptr_t) hKey - 1] = NULL;
		OPENSSL_cleanse(k, sizeof *k);
		free(k);
	}
	END
}

int SDF_DestroyKey(HANDLE hSession, HANDLE hKey)
{
	return destroy_key(hSession, hKey);
}

int SDF_DestoryKey(HANDLE hSession, HANDLE hKey)
{
	return destroy_key(hSession, hKey);
}

/* ---- symmetric: SM4 ECB and CBC, no padding ---- */

static int sym(HANDLE hSession, HANDLE hKey, uint32_t alg, uint8_t *iv, const uint8_t *in, uint32_t len, uint8_t *out, uint32_t *outlen, int enc)
{
	Key *k;
	EVP_CIPHER_CTX *ctx;
	int n1 = 0, n2 = 0;
	BEGIN(hSession)
	if (!(k = key(hKey)) || k->len != 16 || len % 16) {
		ret = SDR_INARGERR;
		goto out;
	}
	if (alg != SM4_ECB && alg != SM4_CBC) {
		ret = SDR_ALGNOTSUPPORT;
		goto out;
	}
	ctx = EVP_CIPHER_CTX_new();
	if (!EVP_CipherInit_ex(ctx, alg == SM4_ECB ? EVP_sm4_ecb() : EVP_sm4_cbc(), NULL, k->k, alg == SM4_CBC ? iv : NULL, enc)
			|| !EVP_CIPHER_CTX_set_padding(ctx, 0) || !EVP_CipherUpdate(ctx, out, &n1, in, len)
			|| !EVP_CipherFinal_ex(ctx, out + n1, &n2))
		ret = SDR_SYMOPERR;
	else {
		*outlen = n1 + n2;
		/* CBC: the IV becomes the last cipher block, so calls chain */
		if (alg == SM4_CBC && len)
			memcpy(iv, (enc ? out : in) + len - 16, 16);
	}
	EVP_CIPHER_CTX_free(ctx);
out:
	END
}

int SDF_Encrypt(HANDLE hSession, HANDLE hKey, uint32_t alg, uint8_t *iv, const uint8_t *in, uint32_t len, uint8_t *out, uint32_t *outlen)
{
	return sym(hSession, hKey, alg, iv, in, len, out, outlen, 1);
}

int SDF_Decrypt(HANDLE hSession, HANDLE hKey, uint32_t alg, uint8_t *iv, const uint8_t *in, uint32_t len, uint8_t *out, uint32_t *outlen)
{
	return sym(hSession, hKey, alg, iv, in, len, out, outlen, 0);
}

/* ---- RSA ---- */

int SDF_ExternalPublicKeyOperation_RSA(HANDLE hSession, const RSArefPublicKey *pub, const uint8_t *in, uint32_t len, uint8_t *out, uint32_t *outlen)
{
	BIGNUM *n, *e;
	BEGIN(hSession)
	n = BN_bin2bn(pub->m, 256, NULL);
	e = BN_bin2bn(pub->e, 256, NULL);
	if (BN_is_zero(n) || !rsa_raw(in, len, e, n, out, outlen))
		ret = SDR_PKOPERR;
	BN_free(n);
	BN_free(e);
	END
}

static int internal_rsa(HANDLE hSession, uint32_t idx, uint32_t usage, const uint8_t *in, uint32_t len, uint8_t *out, uint32_t *outlen, int priv)
{
	BIGNUM *v[RSA_PARTS] = { 0 };
	BEGIN(hSession)
	if (priv && !has_right(s, idx + RSA_RIGHT_OFFSET))
		ret = SDR_PARDENY;
	else if (!rsa_key(idx, usage == SGD_RSA_ENC ? "rsaenc" : "rsasign", v))
		ret = SDR_KEYNOTEXIST;
	else if (!rsa_raw(in, len, v[priv ? 2 : 1], v[0], out, outlen))
		ret = priv ? SDR_SKOPERR : SDR_PKOPERR;
	free_bns(v, RSA_PARTS);
	END
}

#ifdef RSA_USAGE
int SDF_InternalPublicKeyOperation_RSA(HANDLE hSession, uint32_t idx, uint32_t usage, const uint8_t *in, uint32_t len, uint8_t *out, uint32_t *outlen)
{
	return internal_rsa(hSession, idx, usage, in, len, out, outlen, 0);
}

int SDF_InternalPrivateKeyOperation_RSA(HANDLE hSession, uint32_t idx, uint32_t usage, const uint8_t *in, uint32_t len, uint8_t *out, uint32_t *outlen)
{
	return internal_rsa(hSession, idx, usage, in, len, out, outlen, 1);
}
#else
int SDF_InternalPublicKeyOperation_RSA(HANDLE hSession, uint32_t idx, const uint8_t *in, uint32_t len, uint8_t *out, uint32_t *outlen)
{
	return internal_rsa(hSession, idx, 0, in, len, out, outlen, 0);
}

int SDF_InternalPrivateKeyOperation_RSA(HANDLE hSession, uint32_t idx, const uint8_t *in, uint32_t len, uint8_t *out, uint32_t *outlen)
{
	return internal_rsa(hSession, idx, 0, in, len, out, outlen, 1);
}
#endif

/* ---- SM2 signatures ---- */

int SDF_InternalSign_ECC(HANDLE hSession, uint32_t idx, const uint8_t *data, uint32_t len, ECCSignature *sig)
{
	BIGNUM *d;
	BEGIN(hSession)
	if (!has_right(s, idx + ECC_RIGHT_OFFSET))
		ret = SDR_PARDENY;
	else if (len != 32)
		ret = SDR_INARGERR;
	else {
		d = sm2_key(idx, "sm2sign");
		sm2_sign(d, data, sig);
		BN_clear_free(d);
	}
	END
}

int SDF_ExternalVerify_ECC(HANDLE hSession, uint32_t alg, const ECCrefPublicKey *pub, const uint8_t *data, uint32_t len, const ECCSignature *sig)
{
	EC_POINT *p;
	BEGIN(hSession)
	if (len != 32 || !(p = get_pub(pub)))
		ret = SDR_INARGERR;
	else {
		if (!sm2_verify(p, data, sig))
			ret = SDR_VERIFYERR;
		EC_POINT_free(p);
	}
	END
}

/*
 * RSA signature of PKCS #1 v1.5 over the data, hashed on the device (uiAlgID 8: SHA-1, 14: SHA-256)
 * with the signing RSA key of an index; the arguments in the order the drivers pass them. A private
 * key given in pucPrvKeyData is not offered.
 */
int SDF_Sign_RSA(HANDLE hSession, uint32_t alg, uint32_t idx, uint32_t prvLen, const uint8_t *prv,
		uint32_t len, const uint8_t *data, uint32_t *siglen, uint8_t *sig)
{
	static const uint8_t sha1[] = { 0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14 };
	static const uint8_t sha256[] = { 0x30, 0x31, 0x30, 0x0d, 0x06, 0x09, 0x60, 0x86, 0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x01, 0x05, 0x00, 0x04, 0x20 };
	const uint8_t *prefix = alg == 8 ? sha1 : sha256;
	size_t plen = alg == 8 ? sizeof sha1 : sizeof sha256, mdlen = alg == 8 ? 20 : 32, k;
	uint8_t block[256];
	BIGNUM *v[RSA_PARTS] = { 0 };
	BEGIN(hSession)
	if (alg != 8 && alg != 14)
		ret = SDR_ALGNOTSUPPORT;
	else if (prvLen || prv)
		ret = SDR_INARGERR;
	else if (!has_right(s, idx + RSA_RIGHT_OFFSET))
		ret = SDR_PARDENY;
	else if (!rsa_key(idx, "rsasign", v))
		ret = SDR_KEYNOTEXIST;
	else {
		k = BN_num_bytes(v[0]);
		memset(block, 0xff, k);
		block[0] = 0;
		block[1] = 1;
		block[k - plen - mdlen - 1] = 0;
		memcpy(block + k - plen - mdlen, prefix, plen);
		EVP_Digest(data, len, block + k - mdlen, NULL, alg == 8 ? EVP_sha1() : EVP_sha256(), NULL);
		if (!rsa_raw(block, k, v[2], v[0], sig, siglen))
			ret = SDR_SKOPERR;
	}
	free_bns(v, RSA_PARTS);
	END
}
