/*
 * Pairs a calendar date with that day's step count for the weekly chart.
 */
package com.lanlato.strider

import java.time.LocalDate

data class DaySteps(val date: LocalDate, val steps: Long)
