package com.valdetra.datacapture.core.camera

/**
 * The camera side of a scan session; [ValdetraReader] is the implementation apps get.
 */
interface ICamera
