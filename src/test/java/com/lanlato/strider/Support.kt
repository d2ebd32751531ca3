/*
 * Helpers for the Robolectric tests. They let a test wait on DataStore work and on the main looper
 * together, so suspend calls can finish while the looper keeps running.
 */
package com.lanlato.strider

import android.content.Context
import android.os.Looper
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.future.future
import org.robolectric.Shadows.shadowOf

/** Calls the store on the IO dispatcher while the main looper runs: the app's own edits may need it. */
fun <T> onStore(block: suspend () -> T): T {
    // A plain get() on the test thread would block the looper that the store's work may be waiting
    // on.
    val result = CoroutineScope(Dispatchers.IO).future { block() }
    idleUntil { result.isDone }
    // A failure inside block is rethrown here, wrapped in an ExecutionException.
    return result.get()
}

/** The DataStore lives as long as the process, so each test starts from an empty one. */
fun clearStore(context: Context) {
    onStore { context.dataStore.edit { it.clear() } }
}

/** Runs the main looper until [done] holds, for at most five seconds. */
fun idleUntil(done: () -> Boolean) {
    // 500 rounds of 10 ms sleep give about five seconds, plus the time spent idling.
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(10)
    }
    // Fails the calling test rather than letting it hang.
    throw AssertionError("timed out")
}
