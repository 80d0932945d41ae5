package com.selsaria.viewerplus.core.utils;

import android.graphics.Bitmap;

public class VPBitmapUtils {

    /**
     * A blurred copy of the bitmap, scaled by the factor first (a smaller image blurs faster). The
     * blur is a box blur of the given radius, run three times in each direction, which comes close
     * to a gaussian one.
     */
    public static Bitmap createBlurredImage(int radius, Bitmap src, float scale) {
        int width = Math.max(1, Math.round(src.getWidth() * scale));
        int height = Math.max(1, Math.round(src.getHeight() * scale));
        Bitmap bmp = Bitmap.createScaledBitmap(src, width, height, true).copy(Bitmap.Config.ARGB_8888, true);
        int r = Math.max(1, Math.min(radius / 3, Math.max(width, height)));

        int[] pixels = new int[width * height];
        int[] tmp = new int[width * height];
        bmp.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int pass = 0; pass < 3; pass++) {
            boxBlur(pixels, tmp, width, height, r, 1, width);
            boxBlur(tmp, pixels, height, width, r, width, 1);
        }
        bmp.setPixels(pixels, 0, width, 0, 0, width, height);
        return bmp;
    }

    /**
     * Averages each pixel with its neighbours within r along one direction. The line runs over
     * count pixels, step apart, and lines start lineStep apart; edge pixels repeat past the ends.
     */
    private static void boxBlur(int[] in, int[] out, int count, int lines, int r, int step, int lineStep) {
        int div = 2 * r + 1;
        for (int line = 0; line < lines; line++) {
            int start = line * lineStep;
            int a = 0, red = 0, g = 0, b = 0;
            for (int i = -r; i <= r; i++) {
                int p = in[start + Math.min(Math.max(i, 0), count - 1) * step];
                a += p >>> 24; red += (p >> 16) & 0xff; g += (p >> 8) & 0xff; b += p & 0xff;
            }
            for (int i = 0; i < count; i++) {
                out[start + i * step] = ((a / div) << 24) | ((red / div) << 16) | ((g / div) << 8) | (b / div);
                int pOut = in[start + Math.max(i - r, 0) * step];
                int pIn = in[start + Math.min(i + r + 1, count - 1) * step];
                a += (pIn >>> 24) - (pOut >>> 24);
                red += ((pIn >> 16) & 0xff) - ((pOut >> 16) & 0xff);
                g += ((pIn >> 8) & 0xff) - ((pOut >> 8) & 0xff);
                b += (pIn & 0xff) - (pOut & 0xff);
            }
        }
    }
}
