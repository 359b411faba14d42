/*
 * Kinds of error, each carrying a fixed integer code from 101 to 108.
 */
package com.evbelor.cp2100lib.config

enum class ErrorCode(val code: Int) {
    UNCAP(101),
    MISSPAPER(102),
    HIGH_TEMPERATURE(103),
    BATTERY_LOW(104),
    SUPPLIES_END(105),
    PAPER_ERROR(106),
    ISBUSY(107),
    CACHED(108),

}
