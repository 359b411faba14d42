/*
 * Callback that delivers a speed value as a Float.
 */
package com.evbelor.cp2100lib.listener

/**
 * 速度
 */
interface RateListener {
    fun onRate(speed: Float)
}
