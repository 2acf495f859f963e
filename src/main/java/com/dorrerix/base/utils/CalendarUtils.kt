/*
 * Helpers that format a calendar as a year-month label or change it in place by a day or a month.
 */
package com.dorrerix.base.utils

import java.util.Calendar

/**
 * MONTH is zero-based, so 1 is added and values below 10 get a leading zero: MONTH 8 becomes "09".
 */
fun calendarToMonth(calendar: Calendar) =
    "${calendar.get(Calendar.YEAR)}年${if (calendar.get(Calendar.MONTH) + 1 < 10) "0" + (calendar.get(
        Calendar.MONTH
    ) + 1) else calendar.get(Calendar.MONTH) + 1}月"

fun Calendar.firstDayOfMonth() = set(Calendar.DAY_OF_MONTH, 1)

fun Calendar.addOnDay() = add(Calendar.DAY_OF_MONTH, 1)

fun Calendar.addOnMonth() = add(Calendar.MONTH, 1)

fun Calendar.subOnMonth() = add(Calendar.MONTH, -1)
