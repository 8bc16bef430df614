/*
 * Labeling: the native side of jp.co.belrivio.mangacamera.Labeling.
 * Masks hold one byte per pixel, 0 or 255; regions are 4-connected.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

/* Labels the 4-connected region of non-zero pixels around start with label; returns its size. */
static int fill_region(const unsigned char *img, int *labels, int *stack, int width, int height, int start, int label)
{
	int top = 0, size = 0;
	labels[start] = label;
	stack[top++] = start;
	while (top > 0) {
		int p = stack[--top];
		int x = p % width, y = p / width;
		int next[4] = { x > 0 ? p - 1 : -1, x < width - 1 ? p + 1 : -1, y > 0 ? p - width : -1, y < height - 1 ? p + width : -1 };
		int i;
		size++;
		for (i = 0; i < 4; i++) {
			int q = next[i];
			if (q >= 0 && img[q] != 0 && labels[q] == 0) {
				labels[q] = label;
				stack[top++] = q;
			}
		}
	}
	return size;
}

/* White regions that touch the border are background (0); every other pixel is 255. */
JNIEXPORT jbyteArray JNICALL Java_jp_co_belrivio_mangacamera_Labeling_imuraLabelingBackgroundMaskJNI(
		JNIEnv *env, jclass cls, jbyteArray src, jint width, jint height, jint srcSize)
{
	int n = width * height, i;
	unsigned char *img = (unsigned char *) (*env)->GetByteArrayElements(env, src, NULL);
	int *labels = calloc(n, sizeof(int));
	int *stack = malloc(sizeof(int) * n);
	unsigned char *out = malloc(n);
	jbyteArray result = (*env)->NewByteArray(env, n);

	for (i = 0; i < n; i++) {
		int x = i % width, y = i / width;
		int border = x == 0 || y == 0 || x == width - 1 || y == height - 1;
		if (border && img[i] != 0 && labels[i] == 0) {
			fill_region(img, labels, stack, width, height, i, 1);
		}
	}
	for (i = 0; i < n; i++) {
		out[i] = labels[i] ? 0 : 255;
	}
	(*env)->SetByteArrayRegion(env, result, 0, n, (jbyte *) out);
	(*env)->ReleaseByteArrayElements(env, src, (jbyte *) img, JNI_ABORT);
	free(labels);
	free(stack);
	free(out);
	return result;
}

/* 255-regions smaller than ratio times the largest one become 0. */
JNIEXPORT jbyteArray JNICALL Java_jp_co_belrivio_mangacamera_Labeling_imuraLabelingRemoveNoiseFromMaskImageJNI(
		JNIEnv *env, jclass cls, jbyteArray src, jint width, jint height, jdouble ratio)
{
	int n = width * height, i, count = 0, largest = 0;
	unsigned char *img = (unsigned char *) (*env)->GetByteArrayElements(env, src, NULL);
	int *labels = calloc(n, sizeof(int));
	int *stack = malloc(sizeof(int) * n);
	int *sizes = malloc(sizeof(int) * (n + 1));
	unsigned char *out = malloc(n);
	jbyteArray result = (*env)->NewByteArray(env, n);

	for (i = 0; i < n; i++) {
		if (img[i] != 0 && labels[i] == 0) {
			count++;
			sizes[count] = fill_region(img, labels, stack, width, height, i, count);
			if (sizes[count] > largest) {
				largest = sizes[count];
			}
		}
	}
	for (i = 0; i < n; i++) {
		out[i] = (labels[i] && sizes[labels[i]] >= ratio * largest) ? 255 : 0;
	}
	(*env)->SetByteArrayRegion(env, result, 0, n, (jbyte *) out);
	(*env)->ReleaseByteArrayElements(env, src, (jbyte *) img, JNI_ABORT);
	free(labels);
	free(stack);
	free(sizes);
	free(out);
	return result;
}

/* The RGBA foreground (src) laid over the picture (mask, channel values a pixel) by its alpha. */
JNIEXPORT jdoubleArray JNICALL Java_jp_co_belrivio_mangacamera_Labeling_overwritedImageWithUIImageJNI(
		JNIEnv *env, jclass cls, jbyteArray src, jbyteArray mask, jint width, jint height, jint channel)
{
	int n = width * height, i, c;
	unsigned char *fg = (unsigned char *) (*env)->GetByteArrayElements(env, src, NULL);
	unsigned char *pic = (unsigned char *) (*env)->GetByteArrayElements(env, mask, NULL);
	double *out = malloc(sizeof(double) * n * 3);
	jdoubleArray result = (*env)->NewDoubleArray(env, n * 3);

	for (i = 0; i < n; i++) {
		double alpha = fg[i * 4 + 3] / 255.0;
		for (c = 0; c < 3; c++) {
			double under = pic[i * channel + (channel < 3 ? 0 : c)];
			out[i * 3 + c] = (double) (int) (fg[i * 4 + c] * alpha + under * (1.0 - alpha) + 0.5);
		}
	}
	(*env)->SetDoubleArrayRegion(env, result, 0, n * 3, out);
	(*env)->ReleaseByteArrayElements(env, src, (jbyte *) fg, JNI_ABORT);
	(*env)->ReleaseByteArrayElements(env, mask, (jbyte *) pic, JNI_ABORT);
	free(out);
	return result;
}
