/*
 * Stand-in for the OLE Automation types (BSTR, VARIANT, SAFEARRAY of the Windows library
 * OleAut32) that the enrolment stand-in (cspenroll.c) hands out, laid out as jna-platform reads
 * them (com.sun.jna.platform.win32.WTypes.BSTR, Variant.VARIANT, OaIdl.SAFEARRAY): a BSTR points
 * at UTF-16LE text preceded by its length in bytes; a SAFEARRAY keeps its element type in a
 * hidden word before it, as Windows does.
 * HRESULT, ULONG and LONG are C long here, as the Windows headers spell them and as jna-platform
 * maps them (NativeLong, Native.LONG_SIZE): 8 bytes on 64-bit Linux.
 */
#ifndef OLEAUTO_H
#define OLEAUTO_H

#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define OA_FN static __attribute__((unused))

typedef long HRESULT;
typedef unsigned long ULONG;
typedef long LONG;
typedef uint16_t OLECHAR;
typedef OLECHAR *BSTR;
typedef uint16_t VARTYPE;
typedef int16_t VARIANT_BOOL;

#define S_OK 0L
#define E_FAIL ((HRESULT) 0x80004005L)

#define VT_BSTR 8
#define VT_VARIANT 12
#define VT_ARRAY 0x2000

#define FADF_VARIANT 0x800
#define FADF_HAVEVARTYPE 0x80

typedef struct {
	ULONG cElements;
	LONG lLbound;
} SAFEARRAYBOUND;

typedef struct {
	uint16_t cDims;
	uint16_t fFeatures;
	ULONG cbElements;
	ULONG cLocks;
	void *pvData;
	SAFEARRAYBOUND rgsabound[1];
} SAFEARRAY;

typedef struct {
	VARTYPE vt;
	uint16_t wReserved1, wReserved2, wReserved3;
	union {
		int64_t llVal;
		LONG lVal;
		VARIANT_BOOL boolVal;
		BSTR bstrVal;
		SAFEARRAY *parray;
		void *byref;
		struct { void *pvRecord; void *pRecInfo; } brecord;
	} u;
} VARIANT;

/* a BSTR of n UTF-16 units copied from s (s may be NULL: zeros) */
OA_FN BSTR oa_bstr_alloc(const OLECHAR *s, uint32_t n)
{
	char *m = calloc(1, 4 + (size_t) n * 2 + 2);
	if (m == NULL)
		return NULL;
	*(uint32_t *) m = n * 2;
	if (s != NULL)
		memcpy(m + 4, s, (size_t) n * 2);
	return (BSTR) (m + 4);
}

OA_FN void oa_bstr_free(BSTR b)
{
	if (b != NULL)
		free((char *) b - 4);
}

OA_FN uint32_t oa_bstr_len(BSTR b)
{
	return b == NULL ? 0 : *(uint32_t *) ((char *) b - 4) / 2;
}

/* UTF-8 text to a new BSTR */
OA_FN BSTR oa_bstr_utf8(const char *s)
{
	size_t n = strlen(s), k = 0, i = 0;
	OLECHAR *w = malloc((n + 1) * 2);
	BSTR b;
	while (i < n) {
		unsigned c = (unsigned char) s[i], cp, extra;
		if (c < 0x80) { cp = c; extra = 0; }
		else if ((c & 0xE0) == 0xC0) { cp = c & 0x1F; extra = 1; }
		else if ((c & 0xF0) == 0xE0) { cp = c & 0x0F; extra = 2; }
		else { cp = c & 0x07; extra = 3; }
		for (i++; extra > 0 && i < n; extra--, i++)
			cp = (cp << 6) | ((unsigned char) s[i] & 0x3F);
		if (cp >= 0x10000) {
			cp -= 0x10000;
			w[k++] = 0xD800 | (cp >> 10);
			w[k++] = 0xDC00 | (cp & 0x3FF);
		} else {
			w[k++] = cp;
		}
	}
	b = oa_bstr_alloc(w, k);
	free(w);
	return b;
}

/* a BSTR to new UTF-8 text (NULL gives "") */
OA_FN char *oa_utf8_bstr(BSTR b)
{
	uint32_t n = oa_bstr_len(b), i;
	char *s = malloc((size_t) n * 3 + 1), *p = s;
	for (i = 0; i < n; i++) {
		unsigned cp = b[i];
		if (cp >= 0xD800 && cp < 0xDC00 && i + 1 < n && b[i + 1] >= 0xDC00 && b[i + 1] < 0xE000)
			cp = 0x10000 + ((cp - 0xD800) << 10) + (b[++i] - 0xDC00);
		if (cp < 0x80) {
			*p++ = cp;
		} else if (cp < 0x800) {
			*p++ = 0xC0 | (cp >> 6);
			*p++ = 0x80 | (cp & 0x3F);
		} else if (cp < 0x10000) {
			*p++ = 0xE0 | (cp >> 12);
			*p++ = 0x80 | ((cp >> 6) & 0x3F);
			*p++ = 0x80 | (cp & 0x3F);
		} else {
			*p++ = 0xF0 | (cp >> 18);
			*p++ = 0x80 | ((cp >> 12) & 0x3F);
			*p++ = 0x80 | ((cp >> 6) & 0x3F);
			*p++ = 0x80 | (cp & 0x3F);
		}
	}
	*p = 0;
	return s;
}

/* a one-dimensional, 0-based SAFEARRAY of n VARIANTs (the hidden word before it holds the type) */
OA_FN SAFEARRAY *oa_array_variants(ULONG n)
{
	char *m = calloc(1, 16 + sizeof(SAFEARRAY));
	SAFEARRAY *sa = (SAFEARRAY *) (m + 16);
	*(uint32_t *) (m + 12) = VT_VARIANT;
	sa->cDims = 1;
	sa->fFeatures = FADF_HAVEVARTYPE | FADF_VARIANT;
	sa->cbElements = sizeof(VARIANT);
	sa->rgsabound[0].cElements = n;
	sa->pvData = calloc(n ? n : 1, sizeof(VARIANT));
	return sa;
}

/* frees a VARIANT holding a BSTR or an array of VARIANTs made here */
OA_FN void oa_variant_clear(VARIANT *v)
{
	if (v->vt == VT_BSTR) {
		oa_bstr_free(v->u.bstrVal);
	} else if (v->vt == (VT_ARRAY | VT_VARIANT) && v->u.parray != NULL) {
		ULONG i;
		for (i = 0; i < v->u.parray->rgsabound[0].cElements; i++)
			oa_variant_clear(&((VARIANT *) v->u.parray->pvData)[i]);
		free(v->u.parray->pvData);
		free((char *) v->u.parray - 16);
	}
	memset(v, 0, sizeof(VARIANT));
}

/* a VT_ARRAY|VT_VARIANT of n VT_BSTR values made from UTF-8 texts */
OA_FN void oa_variant_strings(VARIANT *out, const char *const *texts, ULONG n)
{
	SAFEARRAY *sa = oa_array_variants(n);
	ULONG i;
	for (i = 0; i < n; i++) {
		VARIANT *e = &((VARIANT *) sa->pvData)[i];
		e->vt = VT_BSTR;
		e->u.bstrVal = oa_bstr_utf8(texts[i]);
	}
	memset(out, 0, sizeof(VARIANT));
	out->vt = VT_ARRAY | VT_VARIANT;
	out->u.parray = sa;
}

#endif
