package com.galdedex.chat.util;

import android.graphics.Bitmap;

public class BlurImage
{
    /**
     * A copy of the bitmap scaled by p_scale and box-blurred over p_radius pixels, rows then
     * columns.
     */
    public static Bitmap fastblur(Bitmap p_bitmap, float p_scale, int p_radius)
    {
        int w_width = Math.max(1, Math.round(p_bitmap.getWidth() * p_scale));
        int w_height = Math.max(1, Math.round(p_bitmap.getHeight() * p_scale));
        Bitmap w_bitmap = Bitmap.createScaledBitmap(p_bitmap, w_width, w_height, false).copy(Bitmap.Config.ARGB_8888, true);

        int[] w_pixels = new int[w_width * w_height];
        w_bitmap.getPixels(w_pixels, 0, w_width, 0, 0, w_width, w_height);
        blur(w_pixels, w_width, w_height, 1, w_width, p_radius);
        blur(w_pixels, w_height, w_width, w_width, 1, p_radius);
        w_bitmap.setPixels(w_pixels, 0, w_width, 0, 0, w_width, w_height);
        return w_bitmap;
    }

    /**
     * Averages each pixel with its neighbours within p_radius along one direction: p_lines lines
     * of p_length pixels, p_step apart inside a line and p_lineStep apart between lines.
     */
    private static void blur(int[] p_pixels, int p_length, int p_lines, int p_step, int p_lineStep, int p_radius)
    {
        int[] w_line = new int[p_length];
        for (int l = 0; l < p_lines; l++) {
            for (int i = 0; i < p_length; i++)
                w_line[i] = p_pixels[l * p_lineStep + i * p_step];
            for (int i = 0; i < p_length; i++) {
                int[] w_sum = new int[4];
                int w_count = 0;
                for (int j = Math.max(0, i - p_radius); j <= Math.min(p_length - 1, i + p_radius); j++, w_count++) {
                    for (int c = 0; c < 4; c++)
                        w_sum[c] += (w_line[j] >>> (c * 8)) & 0xff;
                }
                int w_pixel = 0;
                for (int c = 0; c < 4; c++)
                    w_pixel |= (w_sum[c] / w_count) << (c * 8);
                p_pixels[l * p_lineStep + i * p_step] = w_pixel;
            }
        }
    }
}
