/*
 * Draws uniform random ints in an inclusive range from one shared Random.
 */
package com.velvolin.vpn.util;

import java.util.Random;

public class RandomUtil {

    private static final Random random = new Random();

    /**
     * min 到 max 之间的随机数（含两端）
     */
    public static int nextInt(int min, int max) {
        // max must be at least min, because a bound that is not positive makes Random.nextInt
        // throw IllegalArgumentException. For example, nextInt(3, 5) draws from 0..2 and adds 3.
        return min + random.nextInt(max - min + 1);
    }
}
