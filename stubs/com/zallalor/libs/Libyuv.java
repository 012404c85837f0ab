/*
 * Scales Y, then U and V at rounded-up half size, taking for each output pixel the source sample
 * at its proportional, truncated position, so 1280 to 640 keeps every second pixel.
 */
package com.zallalor.libs;

/**
 * Stand-in for the native libyuv wrapper (libyuv.so is not available here): the I420 scaler in
 * plain Java, point sampling. The filter modes of the native library are not told apart.
 */
public final class Libyuv {

    private Libyuv() {
    }

    /**
     * Scales the I420 frame src (width x height: Y plane, then U and V at half size each way) into
     * dst (dstWidth x dstHeight, same layout). Returns 0, or -1 when a buffer is too small.
     */
    public static int yuvScaleI420(byte[] src, int width, int height, byte[] dst, int dstWidth, int dstHeight, int filter) {
        int srcY = width * height;
        int srcC = ((width + 1) / 2) * ((height + 1) / 2);
        int dstY = dstWidth * dstHeight;
        int dstC = ((dstWidth + 1) / 2) * ((dstHeight + 1) / 2);
        if (src == null || dst == null || width <= 0 || height <= 0 || dstWidth <= 0 || dstHeight <= 0
                || src.length < srcY + 2 * srcC || dst.length < dstY + 2 * dstC) {
            return -1;
        }
        scalePlane(src, 0, width, height, dst, 0, dstWidth, dstHeight);
        scalePlane(src, srcY, (width + 1) / 2, (height + 1) / 2, dst, dstY, (dstWidth + 1) / 2, (dstHeight + 1) / 2);
        scalePlane(src, srcY + srcC, (width + 1) / 2, (height + 1) / 2, dst, dstY + dstC, (dstWidth + 1) / 2, (dstHeight + 1) / 2);
        return 0;
    }

    private static void scalePlane(byte[] src, int srcOffset, int sw, int sh, byte[] dst, int dstOffset, int dw, int dh) {
        for (int y = 0; y < dh; y++) {
            int srcRow = srcOffset + (int) ((long) y * sh / dh) * sw;
            int dstRow = dstOffset + y * dw;
            for (int x = 0; x < dw; x++) {
                dst[dstRow + x] = src[srcRow + (int) ((long) x * sw / dw)];
            }
        }
    }
}
