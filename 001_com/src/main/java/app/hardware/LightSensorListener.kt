/*
 * Reports whether ambient light is at or below a threshold by listening to the default light
 * sensor between start() and stop(). Each accepted reading passes a low-light boolean to the
 * callback. Readings are dropped while active is false and throttled to at most one per 200 ms.
 * With no light sensor on the device, start and stop do nothing and no callback fires.
 */
package app.hardware

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

class LightSensorListener(context: Context) : SensorEventListener {

    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val lightSensor: Sensor? = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT)
    private var lastEventTime: Long = 0L

    /**
     * Compared with the sensor reading in lux; a value equal to the threshold counts as low light.
     */
    var threshold: Float = 4f
    var active: Boolean = true
    var callback: LightCallback? = null

    fun start() {
        lightSensor?.also { light ->
            sensorManager.registerListener(this, light, SensorManager.SENSOR_DELAY_NORMAL)
        }
    }

    fun stop() {
        lightSensor?.also {
            // Unregistering without a sensor argument removes this listener from every sensor it
            // was registered for.
            sensorManager.unregisterListener(this)
        }
    }

    override fun onSensorChanged(event: SensorEvent) {
        if (!active) return

        val currentTime = System.currentTimeMillis()
        // Timed from the last accepted reading: readings at 0, 150 and 250 ms keep 0 and 250 and
        // drop 150.
        if (currentTime - lastEventTime < 200) {
            return
        }
        lastEventTime = currentTime

        val lightValue = event.values[0]
        callback?.let { cb ->
            if (lightValue <= threshold) {
                cb.onThresholdCrossed(true)
            } else {
                cb.onThresholdCrossed(false)
            }
        }
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
        // Not used
    }

    interface LightCallback {
        fun onThresholdCrossed(isLowLight: Boolean)
    }
}
