/*
 * Names three shifts, each holding its shift number in value.
 */
package com.mitarex.app.models

enum class ShiftType(val value: Int) {
    SHIFT_1(1), SHIFT_2(2), SHIFT_3(3)
}
