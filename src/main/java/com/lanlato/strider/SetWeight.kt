/*
 * Suspending wrapper that saves the body weight through StepStore.
 */
package com.lanlato.strider

import android.content.Context

suspend fun setWeight(context: Context, weight: Int) {
    StepStore.setWeight(context, weight)
}
