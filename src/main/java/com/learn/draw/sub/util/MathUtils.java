/*
 * Static helpers that clamp a float or int into a range and map a float linearly from one range
 * onto another.
 */
package com.learn.draw.sub.util;

import java.nio.ByteBuffer;

public class MathUtils {

    public static float clampFloat(float value, float lower, float upper) {
        return Math.min(upper, Math.max(value, lower));
    }

    public static int clampInt(int value, int lower, int upper) {
        return Math.min(upper, Math.max(value, lower));
    }

    /**
     * For example, remap(5, 0, 10, 100, 200) gives 150; equal in1 and in2 make a zero float
     * divisor, giving infinity or NaN.
     */
    public static float remap(float value, float in1, float in2, float out1, float out2) {
        float in = in2 - in1;
        float out = out2 - out1;
        float result = ((value - in1) / in) * out + out1;
        return result;
    }

    private static final ByteBuffer scratchBuffer = ByteBuffer.allocate(4);
}
