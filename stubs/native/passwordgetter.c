/*
 * Stand-in for the JNI library "passwordgetter" that 004 cn.com.brivotia.netcert.util.PassWordGetter
 * loads for getConsolePassWordNative: reads one line from the terminal with echo off, or from
 * standard input when it is not a terminal. Gives the line without its end (a String in the
 * platform charset), or null at the end of the input.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <termios.h>
#include <unistd.h>

JNIEXPORT jstring JNICALL Java_cn_com_brivotia_netcert_util_PassWordGetter_getConsolePassWordNative(JNIEnv *env, jclass cls) {
	struct termios old, quiet;
	int tty = isatty(STDIN_FILENO) && tcgetattr(STDIN_FILENO, &old) == 0;
	char *line = NULL;
	size_t len = 0, cap = 0;
	ssize_t r = 0;
	char c;
	jbyteArray bytes;
	jclass string;
	jstring result = NULL;

	if (tty) {
		quiet = old;
		quiet.c_lflag &= ~(tcflag_t) ECHO;
		quiet.c_lflag |= ECHONL;
		tcsetattr(STDIN_FILENO, TCSAFLUSH, &quiet);
	}
	/* One byte at a time, so what follows the line stays for the next read. */
	while ((r = read(STDIN_FILENO, &c, 1)) == 1 && c != '\n') {
		if (len + 1 >= cap && !(line = realloc(line, cap = cap ? cap * 2 : 64)))
			break;
		line[len++] = c;
	}
	if (tty)
		tcsetattr(STDIN_FILENO, TCSAFLUSH, &old);
	if (r == 1 || len > 0) {
		if (len > 0 && line[len - 1] == '\r')
			len--;
		bytes = (*env)->NewByteArray(env, (jsize) len);
		if (bytes) {
			(*env)->SetByteArrayRegion(env, bytes, 0, (jsize) len, (const jbyte *) line);
			string = (*env)->FindClass(env, "java/lang/String");
			result = (*env)->NewObject(env, string, (*env)->GetMethodID(env, string, "<init>", "([B)V"), bytes);
		}
	}
	if (line)
		memset(line, 0, cap);
	free(line);
	return result;
}
