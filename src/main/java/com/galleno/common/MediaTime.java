/*
 * Gives a monotonic clock counted from class load, and rescales timestamps between rates.
 */
package com.galleno.common;

public class MediaTime
{
    private static long startNanos = System.nanoTime();

    public static long Convert(long value, Rational rate1, Rational rate2) {
        if (rate1 == rate2) {
            return value;
        }
        Rational divided = rate1.divides(rate2);
        return (value * divided.Num) / divided.Den;
    }

    public static long Get() {
        return Get(10000000);
    }

    public static long Get(long rate) {
        long nanos = System.nanoTime() - startNanos;
        // Splits into whole seconds and a remainder so that nanos times rate doesn't overflow. For
        // example, 1.5 s at 10,000,000 gives 15,000,000.
        return (nanos / 1000000000) * rate + ((nanos % 1000000000) * rate) / 1000000000;
    }
}
