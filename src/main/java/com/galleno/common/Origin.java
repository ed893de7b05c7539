/*
 * Three positions an offset can be measured from: file begin, current and end.
 */
package com.galleno.common;

public enum Origin {
    FILE_BEGIN, FILE_CURRENT, FILE_END
}
