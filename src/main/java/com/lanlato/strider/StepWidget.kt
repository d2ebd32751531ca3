/*
 * Shows today's step count on every placed copy of the home-screen widget, and a tap opens
 * MainActivity. onUpdate hands off to refresh, which reads the count on a background thread and
 * pushes new views to all widget ids; refresh is public, so it can also run outside the update
 * broadcast.
 */
package com.lanlato.strider

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Home-screen widget — today's step count from [StepStore]. */
class StepWidget : AppWidgetProvider() {

    /**
     * The given ids are ignored because refresh looks up every id itself.
     */
    override fun onUpdate(context: Context, mgr: AppWidgetManager, ids: IntArray) =
        refresh(context)

    companion object {
        fun refresh(context: Context) {
            // A new scope is built on each call and nothing here cancels it.
            CoroutineScope(Dispatchers.IO).launch {
                val today = StepStore.todaySteps(context)
                val mgr = AppWidgetManager.getInstance(context)
                val ids = mgr.getAppWidgetIds(ComponentName(context, StepWidget::class.java))
                // If no widgets are placed, nothing is built or sent.
                if (ids.isEmpty()) return@launch

                // Tap the widget → open MainActivity
                val launch = PendingIntent.getActivity(
                    context, 0,
                    Intent(context, MainActivity::class.java),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )

                // All ids share one PendingIntent, but each gets its own RemoteViews.
                for (id in ids) {
                    val views = RemoteViews(context.packageName, R.layout.widget_steps)
                    views.setTextViewText(R.id.widget_steps, today.toString())
                    views.setOnClickPendingIntent(R.id.widget_root, launch)
                    mgr.updateAppWidget(id, views)
                }
            }
        }
    }
}
