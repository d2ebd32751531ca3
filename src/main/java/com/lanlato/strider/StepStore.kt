package com.lanlato.strider

import android.content.Context

import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.preferencesDataStore

import java.time.LocalDate

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

// The app's one Preferences DataStore; the delegate keeps a single instance per process.
internal val Context.dataStore by preferencesDataStore(name = "strider")

// Per-day step totals + counter baseline, kept in DataStore.
object StepStore {
    internal val GOAL = intPreferencesKey("goal")
    internal val STRIDE = intPreferencesKey("stride_cm")
    internal val WEIGHT = intPreferencesKey("weight_kg")
    internal val METRIC = booleanPreferencesKey("metric")
    internal val LAST_CUM = longPreferencesKey("last_cum")     // last cumulative counter reading
    internal val CUR_DAY = longPreferencesKey("cur_day")       // epoch-day stamped on LAST_CUM

    internal fun dayKey(epochDay: Long) = longPreferencesKey("d_$epochDay")

    fun state(context: Context): Flow<StepState> = context.dataStore.data.map { p ->
        val today = LocalDate.now()
        // oldest -> newest, ends today
        val last7 = (0..6).map { i ->
            val d = today.minusDays(i.toLong())
            DaySteps(d, p[dayKey(d.toEpochDay())] ?: 0L)
        }.reversed()
        StepState(
            p[dayKey(today.toEpochDay())] ?: 0L,
            p[GOAL] ?: 8000,
            p[STRIDE] ?: 72,
            p[WEIGHT] ?: 70,
            p[METRIC] ?: true,
            last7,
        )
    }

    // Fold a new cumulative step-counter reading into today's total. The counter value only means
    // "steps since boot," so steps accumulate as  delta = cur - last.  A negative delta
    // means the counter was reset, so only the steps since the reset (cur) are new.
    suspend fun record(context: Context, cumulative: Long) {
        // Read, add and write happen in one edit, so concurrent readings cannot drop a delta.
        context.dataStore.edit { p ->
            val today = LocalDate.now().toEpochDay()
            val last = p[LAST_CUM]
            val curDay = p[CUR_DAY]
            // The first reading only sets the baseline and credits no steps. It also makes today's
            // key exist at 0.
            if (last == null || curDay == null) {
                p[LAST_CUM] = cumulative
                p[CUR_DAY] = today
                p[dayKey(today)] = p[dayKey(today)] ?: 0L
                return@edit
            }
            // For example, last 1200 and cumulative 1500 give 300; last 5000 and cumulative 300
            // give 300, since only post-reset steps are known.
            val delta = (cumulative - last).let { if (it < 0) cumulative else it }
            // Steps are credited to the day of the reading, so steps taken before midnight but
            // read after it count toward the new day.
            if (delta > 0) {
                val k = dayKey(today)
                p[k] = (p[k] ?: 0L) + delta
            }
            if (curDay != today) p[CUR_DAY] = today
            p[LAST_CUM] = cumulative
        }
    }

    suspend fun todaySteps(context: Context): Long {
        var v = 0L
        context.dataStore.edit { v = it[dayKey(LocalDate.now().toEpochDay())] ?: 0L }
        return v
    }

    suspend fun setGoal(context: Context, v: Int) {
        // Out-of-range input is clamped, so 200 is stored as 500.
        context.dataStore.edit { it[GOAL] = v.coerceIn(500, 100_000) }
    }
    suspend fun setStride(context: Context, v: Int) {
        context.dataStore.edit { it[STRIDE] = v.coerceIn(30, 150) }
    }
    suspend fun setWeight(context: Context, v: Int) {
        context.dataStore.edit { it[WEIGHT] = v.coerceIn(20, 250) }
    }
    suspend fun setMetric(context: Context, v: Boolean) {
        context.dataStore.edit { it[METRIC] = v }
    }
}
