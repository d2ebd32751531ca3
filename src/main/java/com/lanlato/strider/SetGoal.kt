/*
 * Suspending wrapper that saves the daily step goal through StepStore.
 */
package com.lanlato.strider

import android.content.Context

suspend fun setGoal(context: Context, goal: Int) {
    StepStore.setGoal(context, goal)
}
