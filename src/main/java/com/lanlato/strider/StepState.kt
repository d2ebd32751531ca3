/*
 * Immutable snapshot of today's steps, the user settings and the week's history, with distance and
 * calories derived from the current values.
 */
package com.lanlato.strider

data class StepState(
    val todaySteps: Long = 0,
    val goal: Int = 8000,
    val strideCm: Int = 72,
    val weightKg: Int = 70,
    val metric: Boolean = true,
    val week: List<DaySteps> = emptyList()
) {
    /**
     * Stride is in centimetres, so 8000 steps at 72 cm gives 8000 × 0.72 = 5760 m.
     */
    val distanceMeters: Double get() = todaySteps * (strideCm / 100.0)
    /**
     * With 5760 m and 70 kg this gives 5.76 × 70 × 0.9 ≈ 362.9.
     */
    val calories: Double get() = distanceMeters / 1000.0 * weightKg * 0.9
}
