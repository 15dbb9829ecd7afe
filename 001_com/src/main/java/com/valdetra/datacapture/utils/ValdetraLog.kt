/*
 * Passes verbose, debug and info messages to Android's Log only after enable(true); before that,
 * and after enable(false), every call is dropped.
 */
package com.valdetra.datacapture.utils

import android.util.Log

/**
 * The SDK's log: silent until enabled.
 */
object ValdetraLog {
    private var enabled = false

    fun enable(enable: Boolean) {
        enabled = enable
    }

    fun v(tag: String, message: String) {
        if (enabled) Log.v(tag, message)
    }

    fun d(tag: String, message: String) {
        if (enabled) Log.d(tag, message)
    }

    fun i(tag: String, message: String) {
        if (enabled) Log.i(tag, message)
    }
}
