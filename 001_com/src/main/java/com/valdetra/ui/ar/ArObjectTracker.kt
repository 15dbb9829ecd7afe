package com.valdetra.ui.ar

/**
 * One stage of a tracking pipe. A list replaces what is tracked: null clears, then each object
 * is added; every stage hands on to the next one and tells its listeners what it now tracks.
 */
open class ArObjectTracker {

    private var next: ArObjectTracker? = null
    private val listeners = ArrayList<TrackingListener>()
    private val tracked = ArrayList<ArObject>()

    val trackedObjects: List<ArObject>
        get() = ArrayList(tracked)

    /**
     * The next stage is updated before this one's listeners hear, and they get a copy that later
     * changes don't touch.
     */
    open fun processObject(ao: ArObject?) {
        if (ao == null) tracked.clear() else tracked.add(ao)
        next?.processObject(ao)
        val objects = trackedObjects
        listeners.forEach { it.onTrackingChanged(objects) }
    }

    open fun processObject(objects: List<ArObject>) {
        processObject(null as ArObject?)
        // Copied first; listeners hear once per step, so three objects mean four notifications.
        ArrayList(objects).forEach { processObject(it) }
    }

    /**
     * Returns [next] so stages chain: a.pipe(b).pipe(c).
     */
    fun <T : ArObjectTracker> pipe(next: T): T {
        this.next = next
        return next
    }

    fun addTrackingListener(listener: TrackingListener) {
        listeners.add(listener)
    }

    interface TrackingListener {
        fun onTrackingChanged(objects: List<ArObject>)
    }
}
