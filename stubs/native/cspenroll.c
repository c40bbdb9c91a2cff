/*
 * Stand-in for the certificate enrolment library over Windows CSPs that 003
 * framework.crypto.impl.ukey.UsbKeyCSPImpl unpacks from its resource XSKFCSPEnroll_x<32|64>.dll
 * and binds with Native.register (built here as a Linux shared object under that resource name),
 * with the functions UsbKeyCSPImpl declares; the JNI library skfcspenrolljni wraps it too.
 * A simulated machine: the providers are the lines of the file "providers" in the state
 * directory, or two built-in names; each provider keeps RSA containers as directories
 * <dir>/<provider>/<container>/ holding sign.key/enc.key (PEM) and sign.cer/enc.cer (DER).
 * The state directory is $CSP_STANDIN_DIR, by default /tmp/csp-standin.
 * Strings cross as BSTRs, lists as VT_ARRAY|VT_VARIANT SAFEARRAYs (oleauto.h); RSA, SHA and
 * PKCS#10 are done with OpenSSL libcrypto.
 * genContainerP10 takes its BSTRs in the order UsbKeyCSPImpl declares them: container name (empty:
 * a new GUID), provider (empty: the one set by setProvider), subject DN, signature algorithm.
 * The envelope importEncX509Cert opens (from the CA, for the temporary key of genEncKeyPair) is
 * Base64 of: RSA-OAEP(SHA-1) of an AES key under the temporary public key || IV (16 bytes) ||
 * AES-CBC (PKCS#7 padding) of the PKCS#8 DER of the encryption private key.
 */
#include <dirent.h>
#include <errno.h>
#include <stdarg.h>
#include <stdio.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>
#include <openssl/bio.h>
#include <openssl/bn.h>
#include <openssl/err.h>
#include <openssl/evp.h>
#include <openssl/pem.h>
#include <openssl/rand.h>
#include <openssl/x509.h>
#include "oleauto.h"

#define ENROLL_VERSION "1.0.0 (stand-in)"
#define MAX_PROVIDERS 16

typedef struct {
	char provider[256];
	int show;
	char error[1024];
} ENROLL;

static const char *state_dir(void)
{
	const char *d = getenv("CSP_STANDIN_DIR");
	return d != NULL && *d ? d : "/tmp/csp-standin";
}

static HRESULT fail(ENROLL *h, const char *fmt, ...)
{
	va_list ap;
	unsigned long e = ERR_get_error();
	size_t n;
	va_start(ap, fmt);
	vsnprintf(h->error, sizeof(h->error), fmt, ap);
	va_end(ap);
	n = strlen(h->error);
	if (e != 0 && n + 3 < sizeof(h->error)) {
		strcpy(h->error + n, ": ");
		ERR_error_string_n(e, h->error + n + 2, sizeof(h->error) - n - 2);
	}
	ERR_clear_error();
	if (h->show)
		fprintf(stderr, "XSKFCSPEnroll error: %s\n", h->error);
	return E_FAIL;
}

/* the providers of the simulated machine */
static int providers(char list[][256])
{
	char path[4096], line[256];
	int n = 0;
	FILE *f;
	snprintf(path, sizeof(path), "%s/providers", state_dir());
	f = fopen(path, "r");
	if (f == NULL) {
		strcpy(list[n++], "Microsoft Enhanced Cryptographic Provider v1.0");
		strcpy(list[n++], "Microsoft Strong Cryptographic Provider");
		return n;
	}
	while (n < MAX_PROVIDERS && fgets(line, sizeof(line), f) != NULL) {
		line[strcspn(line, "\r\n")] = 0;
		if (*line && strchr(line, '/') == NULL)
			strcpy(list[n++], line);
	}
	fclose(f);
	return n;
}

static int valid_name(const char *s)
{
	return *s && strchr(s, '/') == NULL && strcmp(s, ".") && strcmp(s, "..");
}

/* <dir>/<provider>/<container>[/file]; 0 when no provider is set or the name is not usable */
static int container_path(ENROLL *h, const char *container, const char *file, char *out, size_t size)
{
	if (!*h->provider) {
		fail(h, "no provider is set");
		return 0;
	}
	if (!valid_name(container)) {
		fail(h, "invalid container name \"%s\"", container);
		return 0;
	}
	snprintf(out, size, "%s/%s/%s%s%s", state_dir(), h->provider, container, file ? "/" : "", file ? file : "");
	return 1;
}

static unsigned char *read_all(const char *path, long *len)
{
	FILE *f = fopen(path, "rb");
	unsigned char *buf;
	if (f == NULL)
		return NULL;
	fseek(f, 0, SEEK_END);
	*len = ftell(f);
	fseek(f, 0, SEEK_SET);
	buf = malloc(*len + 1);
	if (fread(buf, 1, *len, f) != (size_t) *len) {
		free(buf);
		buf = NULL;
	}
	fclose(f);
	return buf;
}

static int write_all(const char *path, const unsigned char *data, long len)
{
	FILE *f = fopen(path, "wb");
	int ok;
	if (f == NULL)
		return 0;
	ok = fwrite(data, 1, len, f) == (size_t) len;
	return fclose(f) == 0 && ok;
}

static char *b64_encode(const unsigned char *data, int len)
{
	char *s = malloc(4 * ((len + 2) / 3) + 1);
	EVP_EncodeBlock((unsigned char *) s, data, len);
	return s;
}

/* Base64 (PEM armour and white space skipped) to bytes; NULL when it is not Base64 */
static unsigned char *b64_decode(const char *text, int *len)
{
	size_t n = strlen(text), k = 0, i;
	char *clean = malloc(n + 1);
	unsigned char *out;
	int pad = 0;
	for (i = 0; i < n; i++) {
		if (text[i] == '-') {
			while (i < n && text[i] != '\n')
				i++;
			continue;
		}
		if (!strchr(" \t\r\n", text[i]))
			clean[k++] = text[i];
	}
	clean[k] = 0;
	out = malloc(k / 4 * 3 + 1);
	if (k == 0 || k % 4 != 0 || (*len = EVP_DecodeBlock(out, (unsigned char *) clean, k)) < 0) {
		free(clean);
		free(out);
		return NULL;
	}
	pad = (clean[k - 1] == '=') + (clean[k - 2] == '=');
	*len -= pad;
	free(clean);
	return out;
}

static void put_bstr(BSTR *out, const char *s)
{
	*out = oa_bstr_utf8(s);
}

static X509 *cert_from_base64(const char *b64)
{
	int len;
	unsigned char *der = b64_decode(b64, &len);
	const unsigned char *p = der;
	X509 *x = der ? d2i_X509(NULL, &p, len) : NULL;
	free(der);
	return x;
}

static X509 *cert_from_file(const char *path)
{
	long len;
	unsigned char *der = read_all(path, &len);
	const unsigned char *p = der;
	X509 *x = der ? d2i_X509(NULL, &p, len) : NULL;
	free(der);
	return x;
}

static EVP_PKEY *key_from_file(const char *path, const char *pass)
{
	FILE *f = fopen(path, "r");
	EVP_PKEY *k;
	if (f == NULL)
		return NULL;
	k = PEM_read_PrivateKey(f, NULL, NULL, (void *) pass);
	fclose(f);
	return k;
}

static int key_to_file(const char *path, EVP_PKEY *key, const char *pass)
{
	FILE *f = fopen(path, "w");
	int ok;
	if (f == NULL)
		return 0;
	if (pass != NULL && *pass)
		ok = PEM_write_PKCS8PrivateKey(f, key, EVP_aes_256_cbc(), NULL, 0, NULL, (void *) pass);
	else
		ok = PEM_write_PrivateKey(f, key, NULL, NULL, 0, NULL, NULL);
	return fclose(f) == 0 && ok;
}

static int write_cert(const char *path, X509 *x)
{
	unsigned char *der = NULL;
	int len = i2d_X509(x, &der), ok = len > 0 && write_all(path, der, len);
	OPENSSL_free(der);
	return ok;
}

static const EVP_MD *digest(const char *name)
{
	return *name ? EVP_get_digestbyname(name) : NULL;
}

/* "CN=a,O=b,C=CN" in the order given */
static X509_NAME *parse_dn(const char *dn)
{
	X509_NAME *name = X509_NAME_new();
	char *copy = strdup(dn), *save = NULL, *part;
	int n = 0;
	for (part = strtok_r(copy, ",", &save); part != NULL; part = strtok_r(NULL, ",", &save)) {
		char *eq = strchr(part, '='), *key = part, *value, *end;
		if (eq == NULL)
			goto bad;
		*eq = 0;
		value = eq + 1;
		while (*key == ' ')
			key++;
		for (end = eq - 1; end >= key && *end == ' '; end--)
			*end = 0;
		while (*value == ' ')
			value++;
		for (end = value + strlen(value) - 1; end >= value && *end == ' '; end--)
			*end = 0;
		if (!X509_NAME_add_entry_by_txt(name, key, MBSTRING_UTF8, (unsigned char *) value, -1, -1, 0))
			goto bad;
		n++;
	}
	free(copy);
	if (n > 0)
		return name;
	X509_NAME_free(name);
	return NULL;
bad:
	free(copy);
	X509_NAME_free(name);
	return NULL;
}

void *getLibraryHandle(void)
{
	return calloc(1, sizeof(ENROLL));
}

void releaseLibraryHandle(ENROLL *h)
{
	free(h);
}

HRESULT isShowErrorWindow(ENROLL *h, VARIANT_BOOL show)
{
	h->show = show != 0;
	return S_OK;
}

HRESULT getEnrollError(ENROLL *h, BSTR *out)
{
	put_bstr(out, h->error);
	return S_OK;
}

HRESULT getVersion(ENROLL *h, BSTR *out)
{
	put_bstr(out, ENROLL_VERSION);
	return S_OK;
}

HRESULT rsa_csp_listProvider(ENROLL *h, VARIANT *out)
{
	char list[MAX_PROVIDERS][256];
	const char *texts[MAX_PROVIDERS];
	int n = providers(list), i;
	for (i = 0; i < n; i++)
		texts[i] = list[i];
	oa_variant_strings(out, texts, n);
	return S_OK;
}

HRESULT rsa_csp_setProvider(ENROLL *h, BSTR bstrProvider)
{
	char list[MAX_PROVIDERS][256], *p = oa_utf8_bstr(bstrProvider);
	int n = providers(list), i;
	ERR_clear_error();
	for (i = 0; i < n && strcmp(list[i], p); i++)
		;
	if (i == n) {
		fail(h, "provider \"%s\" is not installed", p);
		free(p);
		return E_FAIL;
	}
	strcpy(h->provider, p);
	free(p);
	return S_OK;
}

static int by_name(const struct dirent **a, const struct dirent **b)
{
	return strcmp((*a)->d_name, (*b)->d_name);
}

/*
 * The certificates of all providers: provider order, then containers by name, the signature
 * certificate before the encryption one. Returns how many there are; fills the want-th.
 */
static int enum_certs(int want, char *prov, char *cont, char *path, int *sign)
{
	char list[MAX_PROVIDERS][256], dir[4400], file[4800];
	int np = providers(list), count = 0, i, j, k;
	for (i = 0; i < np; i++) {
		struct dirent **ents;
		int ne;
		snprintf(dir, sizeof(dir), "%s/%s", state_dir(), list[i]);
		ne = scandir(dir, &ents, NULL, by_name);
		for (j = 0; j < ne; j++) {
			for (k = 0; k < 2 && valid_name(ents[j]->d_name); k++) {
				snprintf(file, sizeof(file), "%s/%s/%s", dir, ents[j]->d_name, k == 0 ? "sign.cer" : "enc.cer");
				if (access(file, R_OK) != 0)
					continue;
				if (count++ == want) {
					strcpy(prov, list[i]);
					strcpy(cont, ents[j]->d_name);
					strcpy(path, file);
					*sign = k == 0;
				}
			}
			free(ents[j]);
		}
		if (ne >= 0)
			free(ents);
	}
	return count;
}

HRESULT rsa_csp_getCountOfCert(ENROLL *h, int *count)
{
	*count = enum_certs(-1, NULL, NULL, NULL, NULL);
	return S_OK;
}

static void time_text(const ASN1_TIME *t, char *out, size_t size)
{
	struct tm tm;
	if (ASN1_TIME_to_tm(t, &tm))
		strftime(out, size, "%Y-%m-%d %H:%M:%S", &tm);
	else
		*out = 0;
}

static char *name_text(const X509_NAME *name)
{
	BIO *b = BIO_new(BIO_s_mem());
	char *data, *s;
	long n;
	X509_NAME_print_ex(b, name, 0, XN_FLAG_SEP_CPLUS_SPC | XN_FLAG_FN_SN | ASN1_STRFLGS_UTF8_CONVERT | ASN1_STRFLGS_ESC_CTRL);
	n = BIO_get_mem_data(b, &data);
	s = malloc(n + 1);
	memcpy(s, data, n);
	s[n] = 0;
	BIO_free(b);
	return s;
}

/* provider, container, subject, issuer, notBefore, notAfter, serial number, key type */
HRESULT rsa_csp_getCertInfo(ENROLL *h, int index, VARIANT *out)
{
	char prov[256], cont[256], path[4800], nb[32], na[32], *sn;
	const char *texts[8];
	int sign, n = enum_certs(index, prov, cont, path, &sign);
	X509 *x;
	BIGNUM *bn;
	ERR_clear_error();
	if (index < 0 || index >= n)
		return fail(h, "certificate %d does not exist (%d certificates)", index, n);
	if ((x = cert_from_file(path)) == NULL)
		return fail(h, "cannot read the certificate %s", path);
	time_text(X509_get0_notBefore(x), nb, sizeof(nb));
	time_text(X509_get0_notAfter(x), na, sizeof(na));
	bn = ASN1_INTEGER_to_BN(X509_get0_serialNumber(x), NULL);
	sn = BN_bn2hex(bn);
	texts[0] = prov;
	texts[1] = cont;
	texts[2] = name_text(X509_get_subject_name(x));
	texts[3] = name_text(X509_get_issuer_name(x));
	texts[4] = nb;
	texts[5] = na;
	texts[6] = sn;
	texts[7] = sign ? "AT_SIGNATURE" : "AT_KEYEXCHANGE";
	oa_variant_strings(out, texts, 8);
	free((char *) texts[2]);
	free((char *) texts[3]);
	OPENSSL_free(sn);
	BN_free(bn);
	X509_free(x);
	return S_OK;
}

/* a new container with an RSA key pair, and a PKCS#10 request signed by it: [container, Base64 DER] */
HRESULT rsa_csp_genContainerP10(ENROLL *h, VARIANT_BOOL isSign, ULONG bits, BSTR bstrContainer, BSTR bstrProvider,
		BSTR bstrSubject, BSTR bstrSignAlg, VARIANT_BOOL exportable, VARIANT_BOOL strongPwd, VARIANT *out)
{
	char *subject = oa_utf8_bstr(bstrSubject), *name0 = oa_utf8_bstr(bstrContainer), *prov = oa_utf8_bstr(bstrProvider);
	char *signAlg = oa_utf8_bstr(bstrSignAlg), container[64], path[4200], *b64 = NULL;
	const char *texts[2];
	const EVP_MD *md = digest(signAlg);
	unsigned char rnd[16], *der = NULL;
	X509_NAME *name = NULL;
	X509_REQ *req = NULL;
	EVP_PKEY *key = NULL;
	HRESULT hr = E_FAIL;
	int len;
	ERR_clear_error();
	if (*prov && (hr = rsa_csp_setProvider(h, bstrProvider)) != S_OK)
		goto end;
	hr = E_FAIL;
	if (!*h->provider) {
		fail(h, "no provider is set");
		goto end;
	}
	if (md == NULL) {
		fail(h, "unknown signature algorithm \"%s\"", signAlg);
		goto end;
	}
	if (bits < 512 || bits > 16384) {
		fail(h, "unsupported RSA key length %lu", bits);
		goto end;
	}
	if ((name = parse_dn(subject)) == NULL) {
		fail(h, "invalid subject \"%s\"", subject);
		goto end;
	}
	if ((key = EVP_PKEY_Q_keygen(NULL, NULL, "RSA", (size_t) bits)) == NULL) {
		fail(h, "RSA key generation failed");
		goto end;
	}
	req = X509_REQ_new();
	if (!X509_REQ_set_version(req, 0) || !X509_REQ_set_subject_name(req, name) || !X509_REQ_set_pubkey(req, key)
			|| !X509_REQ_sign(req, key, md) || (len = i2d_X509_REQ(req, &der)) <= 0) {
		fail(h, "cannot make the PKCS#10 request");
		goto end;
	}
	RAND_bytes(rnd, sizeof(rnd));
	if (*name0)
		snprintf(container, sizeof(container), "%s", name0);
	else
		snprintf(container, sizeof(container), "{%02X%02X%02X%02X-%02X%02X-%02X%02X-%02X%02X-%02X%02X%02X%02X%02X%02X}", rnd[0], rnd[1],
			rnd[2], rnd[3], rnd[4], rnd[5], rnd[6], rnd[7], rnd[8], rnd[9], rnd[10], rnd[11], rnd[12], rnd[13], rnd[14], rnd[15]);
	snprintf(path, sizeof(path), "%s", state_dir());
	mkdir(path, 0700);
	snprintf(path, sizeof(path), "%s/%s", state_dir(), h->provider);
	mkdir(path, 0700);
	container_path(h, container, NULL, path, sizeof(path));
	if (mkdir(path, 0700) != 0) {
		fail(h, "cannot create the container %s: %s", path, strerror(errno));
		goto end;
	}
	container_path(h, container, isSign ? "sign.key" : "enc.key", path, sizeof(path));
	if (!key_to_file(path, key, NULL)) {
		fail(h, "cannot write the key %s", path);
		goto end;
	}
	b64 = b64_encode(der, len);
	texts[0] = container;
	texts[1] = b64;
	oa_variant_strings(out, texts, 2);
	hr = S_OK;
end:
	free(subject);
	free(name0);
	free(prov);
	free(signAlg);
	free(b64);
	OPENSSL_free(der);
	X509_NAME_free(name);
	X509_REQ_free(req);
	EVP_PKEY_free(key);
	return hr;
}

/* the certificate must hold the public key of the container's key of that kind */
static HRESULT import_cert(ENROLL *h, BSTR bstrContainer, BSTR bstrCert, int sign)
{
	char *container = oa_utf8_bstr(bstrContainer), *b64 = oa_utf8_bstr(bstrCert), path[4200];
	X509 *x = NULL;
	EVP_PKEY *key = NULL;
	HRESULT hr = E_FAIL;
	ERR_clear_error();
	if (!container_path(h, container, sign ? "sign.key" : "enc.key", path, sizeof(path)))
		goto end;
	if ((key = key_from_file(path, "")) == NULL) {
		fail(h, "container \"%s\" has no %s key", container, sign ? "signature" : "exchange");
		goto end;
	}
	if ((x = cert_from_base64(b64)) == NULL) {
		fail(h, "the certificate is not a Base64 DER X.509 certificate");
		goto end;
	}
	if (EVP_PKEY_eq(key, X509_get0_pubkey(x)) != 1) {
		fail(h, "the certificate does not match the key of container \"%s\"", container);
		goto end;
	}
	container_path(h, container, sign ? "sign.cer" : "enc.cer", path, sizeof(path));
	if (!write_cert(path, x)) {
		fail(h, "cannot write %s", path);
		goto end;
	}
	hr = S_OK;
end:
	free(container);
	free(b64);
	X509_free(x);
	EVP_PKEY_free(key);
	return hr;
}

HRESULT rsa_csp_importSignX509Cert(ENROLL *h, BSTR bstrContainer, BSTR bstrCert)
{
	return import_cert(h, bstrContainer, bstrCert, 1);
}

static HRESULT export_cert(ENROLL *h, BSTR bstrContainer, BSTR *out, const char *file)
{
	char *container = oa_utf8_bstr(bstrContainer), path[4200], *b64;
	unsigned char *der;
	long len;
	HRESULT hr = E_FAIL;
	ERR_clear_error();
	if (!container_path(h, container, file, path, sizeof(path)))
		goto end;
	if ((der = read_all(path, &len)) == NULL) {
		fail(h, "container \"%s\" of \"%s\" has no %s certificate", container, h->provider,
				strcmp(file, "sign.cer") ? "encryption" : "signature");
		goto end;
	}
	b64 = b64_encode(der, len);
	put_bstr(out, b64);
	free(b64);
	free(der);
	hr = S_OK;
end:
	free(container);
	return hr;
}

HRESULT rsa_csp_exportSignX509Cert(ENROLL *h, BSTR bstrContainer, BSTR *out)
{
	return export_cert(h, bstrContainer, out, "sign.cer");
}

HRESULT rsa_csp_exportEncX509Cert(ENROLL *h, BSTR bstrContainer, BSTR *out)
{
	return export_cert(h, bstrContainer, out, "enc.cer");
}

/* PKCS#1 v1.5 signature of the UTF-8 text with the container's signature key, in Base64 */
HRESULT rsa_csp_signData(ENROLL *h, BSTR bstrContainer, BSTR bstrData, BSTR bstrHashAlg, BSTR *out)
{
	char *container = oa_utf8_bstr(bstrContainer), *data = oa_utf8_bstr(bstrData), *hashAlg = oa_utf8_bstr(bstrHashAlg);
	char path[4200], *b64;
	const EVP_MD *md = digest(hashAlg);
	EVP_PKEY *key = NULL;
	EVP_MD_CTX *ctx = EVP_MD_CTX_new();
	unsigned char sig[2048];
	size_t len = sizeof(sig);
	HRESULT hr = E_FAIL;
	ERR_clear_error();
	if (!container_path(h, container, "sign.key", path, sizeof(path)))
		goto end;
	if (md == NULL) {
		fail(h, "unknown hash algorithm \"%s\"", hashAlg);
		goto end;
	}
	if ((key = key_from_file(path, "")) == NULL) {
		fail(h, "container \"%s\" of \"%s\" has no signature key", container, h->provider);
		goto end;
	}
	if (EVP_DigestSignInit(ctx, NULL, md, NULL, key) != 1 || EVP_DigestSign(ctx, sig, &len, (unsigned char *) data, strlen(data)) != 1) {
		fail(h, "signing failed");
		goto end;
	}
	b64 = b64_encode(sig, len);
	put_bstr(out, b64);
	free(b64);
	hr = S_OK;
end:
	free(container);
	free(data);
	free(hashAlg);
	EVP_MD_CTX_free(ctx);
	EVP_PKEY_free(key);
	return hr;
}

static void tmpkey_path(char *out, size_t size)
{
	snprintf(out, size, "%s/tmpkey.pem", state_dir());
}

/* a temporary RSA key pair for the envelope of the encryption key: its public key in Base64 DER */
HRESULT rsa_csp_genEncKeyPair(ENROLL *h, BSTR *out)
{
	char path[4200], *b64;
	EVP_PKEY *key;
	unsigned char *der = NULL;
	int len;
	ERR_clear_error();
	if (!*h->provider)
		return fail(h, "no provider is set");
	key = EVP_PKEY_Q_keygen(NULL, NULL, "RSA", (size_t) 2048);
	if (key == NULL)
		return fail(h, "RSA key generation failed");
	mkdir(state_dir(), 0700);
	tmpkey_path(path, sizeof(path));
	if (!key_to_file(path, key, NULL)) {
		EVP_PKEY_free(key);
		return fail(h, "cannot write %s", path);
	}
	len = i2d_PUBKEY(key, &der);
	b64 = b64_encode(der, len);
	put_bstr(out, b64);
	free(b64);
	OPENSSL_free(der);
	EVP_PKEY_free(key);
	return S_OK;
}

HRESULT rsa_csp_delEncKeyPair(ENROLL *h)
{
	char path[4200];
	ERR_clear_error();
	tmpkey_path(path, sizeof(path));
	if (unlink(path) != 0)
		return fail(h, "no temporary key pair: %s", strerror(errno));
	return S_OK;
}

/* opens the envelope (see the top) with the temporary key */
static EVP_PKEY *open_envelope(ENROLL *h, const char *b64)
{
	char path[4200];
	EVP_PKEY *tmp, *key = NULL;
	EVP_PKEY_CTX *pctx = NULL;
	EVP_CIPHER_CTX *cctx = NULL;
	const EVP_CIPHER *cipher;
	unsigned char *env, aes[2048], *plain = NULL;
	const unsigned char *p;
	size_t aeslen = sizeof(aes);
	int len, klen, outl, finl;
	tmpkey_path(path, sizeof(path));
	if ((tmp = key_from_file(path, "")) == NULL) {
		fail(h, "no temporary key pair (genEncKeyPair first)");
		return NULL;
	}
	klen = EVP_PKEY_get_size(tmp);
	if ((env = b64_decode(b64, &len)) == NULL || len <= klen + 16) {
		fail(h, "the key pair envelope is not valid");
		goto end;
	}
	pctx = EVP_PKEY_CTX_new(tmp, NULL);
	if (EVP_PKEY_decrypt_init(pctx) != 1 || EVP_PKEY_CTX_set_rsa_padding(pctx, RSA_PKCS1_OAEP_PADDING) != 1
			|| EVP_PKEY_decrypt(pctx, aes, &aeslen, env, klen) != 1) {
		fail(h, "the key pair envelope is not for the temporary key");
		goto end;
	}
	cipher = aeslen == 16 ? EVP_aes_128_cbc() : aeslen == 24 ? EVP_aes_192_cbc() : aeslen == 32 ? EVP_aes_256_cbc() : NULL;
	if (cipher == NULL) {
		fail(h, "the key pair envelope holds a %d-byte key", (int) aeslen);
		goto end;
	}
	plain = malloc(len);
	cctx = EVP_CIPHER_CTX_new();
	if (EVP_DecryptInit_ex(cctx, cipher, NULL, aes, env + klen) != 1
			|| EVP_DecryptUpdate(cctx, plain, &outl, env + klen + 16, len - klen - 16) != 1
			|| EVP_DecryptFinal_ex(cctx, plain + outl, &finl) != 1) {
		fail(h, "the key pair envelope does not decrypt");
		goto end;
	}
	p = plain;
	if ((key = d2i_AutoPrivateKey(NULL, &p, outl + finl)) == NULL)
		fail(h, "the key pair envelope holds no PKCS#8 private key");
end:
	free(env);
	free(plain);
	EVP_PKEY_free(tmp);
	EVP_PKEY_CTX_free(pctx);
	EVP_CIPHER_CTX_free(cctx);
	return key;
}

/* the encryption certificate and its key pair (from the envelope), the key kept under the PIN */
HRESULT rsa_csp_importEncX509Cert(ENROLL *h, BSTR bstrContainer, BSTR bstrEncCert, BSTR bstrKeyPairEnv, BSTR bstrPin,
		VARIANT_BOOL exportable, VARIANT_BOOL strongPwd)
{
	char *container = oa_utf8_bstr(bstrContainer), *b64 = oa_utf8_bstr(bstrEncCert), *env = oa_utf8_bstr(bstrKeyPairEnv);
	char *pin = oa_utf8_bstr(bstrPin), path[4200];
	X509 *x = NULL;
	EVP_PKEY *key = NULL;
	struct stat st;
	HRESULT hr = E_FAIL;
	ERR_clear_error();
	if (!container_path(h, container, NULL, path, sizeof(path)))
		goto end;
	if (stat(path, &st) != 0) {
		fail(h, "container \"%s\" of \"%s\" does not exist", container, h->provider);
		goto end;
	}
	if ((x = cert_from_base64(b64)) == NULL) {
		fail(h, "the encryption certificate is not a Base64 DER X.509 certificate");
		goto end;
	}
	if ((key = open_envelope(h, env)) == NULL)
		goto end;
	if (EVP_PKEY_eq(key, X509_get0_pubkey(x)) != 1) {
		fail(h, "the key pair in the envelope does not match the encryption certificate");
		goto end;
	}
	container_path(h, container, "enc.key", path, sizeof(path));
	if (!key_to_file(path, key, pin)) {
		fail(h, "cannot write %s", path);
		goto end;
	}
	container_path(h, container, "enc.cer", path, sizeof(path));
	if (!write_cert(path, x)) {
		fail(h, "cannot write %s", path);
		goto end;
	}
	hr = S_OK;
end:
	free(container);
	free(b64);
	free(env);
	free(pin);
	X509_free(x);
	EVP_PKEY_free(key);
	return hr;
}
