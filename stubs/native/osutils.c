/*
 * Stand-in for the maker's native URL-list library behind as.you.like.FilterList's native methods
 * (the real one cannot be had). Built into the class-path folder Linux64/OSUtils.jni (Linux on 32-bit), the library
 * as.you.wish.common.util.NativeLoader loads.
 *
 * A list file here is plain text: one entry per line, a host or a host/path prefix; blank lines
 * and lines starting with '#' are skipped. A URL is listed (check returns 1) when, without its
 * scheme and a leading "www.", it starts with an entry followed by the end, '/', '?' or ':'.
 * A list loads only with a non-empty key from the licence store; update adds the buffer's lines.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
	char **entries;
	int count;
} url_list;

static void add_lines(url_list *list, const char *text)
{
	const char *p = text;
	while (*p) {
		const char *end = strchr(p, '\n');
		size_t len = end ? (size_t)(end - p) : strlen(p);
		size_t n = len;
		while (n > 0 && (p[n - 1] == '\r' || p[n - 1] == ' ' || p[n - 1] == '\t'))
			n--;
		if (n > 0 && p[0] != '#') {
			char **grown = realloc(list->entries, (list->count + 1) * sizeof(char *));
			if (!grown)
				return;
			list->entries = grown;
			list->entries[list->count] = strndup(p, n);
			list->count++;
		}
		p += len;
		if (*p == '\n')
			p++;
	}
}

static const char *strip_url(const char *url)
{
	if (strncmp(url, "http://", 7) == 0)
		url += 7;
	else if (strncmp(url, "https://", 8) == 0)
		url += 8;
	if (strncmp(url, "www.", 4) == 0)
		url += 4;
	return url;
}

JNIEXPORT jint JNICALL Java_as_you_like_FilterList_loadLibrary(JNIEnv *env, jclass cls, jstring path)
{
	/* Nothing further to load: this library carries the list code itself. */
	return 0;
}

JNIEXPORT void JNICALL Java_as_you_like_FilterList_unloadLibrary(JNIEnv *env, jclass cls)
{
}

JNIEXPORT jlong JNICALL Java_as_you_like_FilterList_load(JNIEnv *env, jobject self, jstring base, jstring key)
{
	const char *path, *k;
	FILE *f;
	url_list *list;
	char *text;
	long size;
	int keyed;

	if (base == NULL || key == NULL)
		return 0;
	k = (*env)->GetStringUTFChars(env, key, NULL);
	keyed = k != NULL && k[0] != '\0';
	if (k)
		(*env)->ReleaseStringUTFChars(env, key, k);
	if (!keyed)
		return 0;

	path = (*env)->GetStringUTFChars(env, base, NULL);
	f = path ? fopen(path, "rb") : NULL;
	if (path)
		(*env)->ReleaseStringUTFChars(env, base, path);
	if (!f)
		return 0;
	fseek(f, 0, SEEK_END);
	size = ftell(f);
	fseek(f, 0, SEEK_SET);
	text = malloc(size + 1);
	list = calloc(1, sizeof(url_list));
	if (!text || !list || fread(text, 1, size, f) != (size_t)size) {
		free(text);
		free(list);
		fclose(f);
		return 0;
	}
	fclose(f);
	text[size] = '\0';
	add_lines(list, text);
	free(text);
	return (jlong)(intptr_t)list;
}

JNIEXPORT void JNICALL Java_as_you_like_FilterList_update(JNIEnv *env, jobject self, jlong handle, jstring buffer)
{
	url_list *list = (url_list *)(intptr_t)handle;
	const char *text;
	if (!list || buffer == NULL)
		return;
	text = (*env)->GetStringUTFChars(env, buffer, NULL);
	if (text) {
		add_lines(list, text);
		(*env)->ReleaseStringUTFChars(env, buffer, text);
	}
}

JNIEXPORT void JNICALL Java_as_you_like_FilterList_unload(JNIEnv *env, jobject self, jlong handle)
{
	url_list *list = (url_list *)(intptr_t)handle;
	int i;
	if (!list)
		return;
	for (i = 0; i < list->count; i++)
		free(list->entries[i]);
	free(list->entries);
	free(list);
}

JNIEXPORT jint JNICALL Java_as_you_like_FilterList_check(JNIEnv *env, jobject self, jlong handle, jstring url)
{
	url_list *list = (url_list *)(intptr_t)handle;
	const char *text, *u;
	int i, listed = 0;
	if (!list || url == NULL)
		return 0;
	text = (*env)->GetStringUTFChars(env, url, NULL);
	if (!text)
		return 0;
	u = strip_url(text);
	for (i = 0; i < list->count && !listed; i++) {
		size_t n = strlen(list->entries[i]);
		if (strncmp(u, list->entries[i], n) == 0 && strchr("/?:", u[n]) != NULL)
			listed = 1;
	}
	(*env)->ReleaseStringUTFChars(env, url, text);
	return listed;
}
