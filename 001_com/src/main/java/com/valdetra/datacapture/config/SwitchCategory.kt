/*
 * Declares five category constants, whose ordinals follow the listed order.
 */
package com.valdetra.datacapture.config

enum class SwitchCategory {
    DASHBOARD,
    DUP,
    GRID,
    TWO,
    TOP
}
