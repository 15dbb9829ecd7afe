package com.valdetra.datacapture.core.source.super_resolution

/**
 * Where the enhancement runs.
 */
enum class Device {
    /**
     * The processor an Enhancement is initialised for, passed to init.
     */
    CPU,
    GPU
}
