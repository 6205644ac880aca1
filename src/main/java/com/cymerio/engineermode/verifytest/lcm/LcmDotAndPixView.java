/*
 * Builds a width*height ARGB pixel array in row-major order, in which colors alternate per column
 * and each row starts with the opposite color of the row above, giving a one-pixel checkerboard.
 */
package com.cymerio.engineermode.verifytest.lcm;

import android.graphics.Color;

import com.cymerio.engineermode.utils.LogUtil;

public class LcmDotAndPixView {
    private static final String TAG = "LcmDotAndPixView";
    /**
     * flag is unboxed, so null throws; true starts row 0 with white, so 2x2 gives [WHITE, BLACK,
     * BLACK, WHITE].
     */
    public int[] getColors(Boolean flag, int width, int height) {
        LogUtil.d(TAG, "getColors(" + flag + "," + width + "," + height + ")");

        int[] colors = new int[width * height];
        boolean bFlag = flag;

        for (int line = 0; line < height; line++) {
            if (bFlag) {
                for (int i = 0; i < width; i++) {
                    colors[line * width + i] = i % 2 == 0 ? Color.WHITE : Color.BLACK;
                }
            } else {
                for (int i = 0; i < width; i++) {
                    colors[line * width + i] = i % 2 == 0 ? Color.BLACK : Color.WHITE;
                }
            }

            bFlag = !bFlag;
        }

        return colors;
    }
}
