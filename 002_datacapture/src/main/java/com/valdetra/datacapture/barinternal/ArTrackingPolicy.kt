package com.valdetra.datacapture.barinternal

import android.os.SystemClock
import com.valdetra.ui.ar.ArObject
import com.valdetra.ui.ar.ArObjectTracker

/**
 * Steadies the boxes between frames, telling codes apart by their label: a clear drops only the
 * codes not reported for [holdMs], and a code's box changes at most once every [intervalMs].
 */
internal class ArTrackingPolicy(private val holdMs: Long, private val intervalMs: Long) : ArObjectTracker() {

    /**
     * Insertion-ordered by label, so held boxes are re-sent in the order their codes were first
     * seen. Each entry keeps the object and the time it was taken.
     */
    private val lastReported = LinkedHashMap<String, Pair<ArObject, Long>>()

    override fun processObject(ao: ArObject?) {
        val now = SystemClock.uptimeMillis()
        if (ao == null) {
            // A clear removes only the entries older than holdMs; newer ones stay on screen.
            lastReported.values.removeAll { now - it.second >= holdMs }
        } else {
            val last = lastReported[ao.label]
            // Too soon for this label: the update is dropped and nothing is redrawn.
            if (last != null && now - last.second < intervalMs) return
            lastReported[ao.label] = ao to now
        }
        // The parent is cleared and then given every held object again, so it shows exactly the
        // held set.
        super.processObject(null as ArObject?)
        lastReported.values.forEach { super.processObject(it.first) }
    }
}
