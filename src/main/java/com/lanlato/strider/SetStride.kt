/*
 * Suspending wrapper that saves the stride length through StepStore.
 */
package com.lanlato.strider

import android.content.Context

suspend fun setStride(context: Context, stride: Int) {
    StepStore.setStride(context, stride)
}
