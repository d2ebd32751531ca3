/*
 * Suspending wrapper that saves the metric-units flag through StepStore.
 */
package com.lanlato.strider

import android.content.Context

suspend fun setMetric(context: Context, metric: Boolean) {
    StepStore.setMetric(context, metric)
}
