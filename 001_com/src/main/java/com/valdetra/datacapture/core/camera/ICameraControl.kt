package com.valdetra.datacapture.core.camera

/**
 * The control side of a scan session (zoom, torch, beep); [ValdetraReader] is the implementation
 * apps get.
 */
interface ICameraControl
