/*
 * Covers several shared helpers: the permission check and the parsing of permission request
 * results, LiveData backed by shared preferences and built from LicenceConfig key/default pairs,
 * the light sensor listener's low-light reports, and the device info sent with licence requests.
 * Each test sets the platform state through Robolectric shadows and then reads the helper's answer
 * back.
 */
package com.valdetra.datacapture.utils

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import androidx.lifecycle.Observer
import app.datastore.LicenceConfig
import app.datastore.SharedPreferenceLiveData
import app.datastore.asLiveData
import app.hardware.DeviceInfoProvider
import app.hardware.LightSensorListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class UtilitiesTest {

    private val app = RuntimeEnvironment.getApplication()
    private val granted = PackageManager.PERMISSION_GRANTED
    private val denied = PackageManager.PERMISSION_DENIED

    @Test
    fun permissionResults() {
        val camera = Manifest.permission.CAMERA
        val location = Manifest.permission.ACCESS_FINE_LOCATION
        // Robolectric grants no permissions by default, so the camera check starts false.
        assertFalse(PermissionUtils.checkPermission(app, camera))
        shadowOf(app).grantPermissions(camera)
        assertTrue(PermissionUtils.checkPermission(app, camera))

        // One wanted permission: granted only when it is in the results and granted.
        assertTrue(PermissionUtils.requestPermissionsResult(camera, arrayOf(location, camera), intArrayOf(denied, granted)))
        assertFalse(PermissionUtils.requestPermissionsResult(camera, arrayOf(camera), intArrayOf(denied)))
        // With a single wanted permission, empty results (a cancelled request) count as not
        // granted.
        assertFalse(PermissionUtils.requestPermissionsResult(camera, emptyArray(), intArrayOf()))
        // Several: any requested one denied fails; a cancelled request (no results) passes.
        assertFalse(PermissionUtils.requestPermissionsResult(arrayOf(camera, location), arrayOf(camera, location), intArrayOf(granted, denied)))
        assertTrue(PermissionUtils.requestPermissionsResult(arrayOf(camera), arrayOf(camera, location), intArrayOf(granted, denied)))
        // Unlike the single-permission form, empty results pass here.
        assertTrue(PermissionUtils.requestPermissionsResult(arrayOf(camera), emptyArray(), intArrayOf()))
    }

    @Test
    fun preferenceLiveDataReadsEachTypeAndFollowsItsOwnKey() {
        val prefs = app.getSharedPreferences("licence", Context.MODE_PRIVATE)
        // Each LicenceConfig entry pairs a preference key with its default; while nothing is
        // stored, readValue gives the default.
        val date = prefs.asLiveData(LicenceConfig.expiryDateDefault)
        val days = prefs.asLiveData(LicenceConfig.defaultExpiryDays)
        val restrict = prefs.asLiveData(LicenceConfig.restrictScanDefault)
        assertEquals(listOf<Any>("", 30, true), listOf(date.readValue(), days.readValue(), restrict.readValue()))
        assertEquals(LicenceConfig.expiryMessageDefault.second, prefs.asLiveData(LicenceConfig.expiryMessageDefault).readValue())
        // Float, Long and string Set defaults each read through their own typed getter.
        assertEquals(2.5f, prefs.asLiveData("f" to 2.5f).readValue())
        assertEquals(7L, prefs.asLiveData("l" to 7L).readValue())
        assertEquals(setOf("a"), prefs.asLiveData<Set<String>>("s" to setOf("a")).readValue())
        // A Double default has no matching SharedPreferences getter, so the read throws
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { SharedPreferenceLiveData("d", 1.0, prefs).readValue() }

        val seen = ArrayList<Int>()
        val observer = Observer<Int> { seen.add(it) }
        // observeForever delivers the current value, the default 30, straight away.
        days.observeForever(observer)
        prefs.edit().putInt("default_expiryday", 10).commit()
        // A write to another key must not notify the observer of the days value.
        prefs.edit().putString("expiry_date", "2027-01-01").commit()
        days.removeObserver(observer)
        // Once the observer is removed, this write of 5 is not seen.
        prefs.edit().putInt("default_expiryday", 5).commit()
        // One value on registration and one for the single write to its own key: 30, then 10.
        assertEquals(listOf(30, 10), seen)
    }

    @Test
    fun lightSensorReportsTheThresholdAtMostFiveTimesASecond() {
        val sensorManager = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val sensor = ShadowSensor.newInstance(Sensor.TYPE_LIGHT)
        shadowOf(sensorManager).addSensor(sensor)
        val reports = ArrayList<Boolean>()
        // The callback is set before start, so the very first reading can already be reported.
        val listener = LightSensorListener(app).apply {
            callback = object : LightSensorListener.LightCallback {
                override fun onThresholdCrossed(isLowLight: Boolean) {
                    reports.add(isLowLight)
                }
            }
            start()
        }
        fun light(lux: Float) = shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, floatArrayOf(lux)).build())
        // The 4 lux reading is reported as low light (true) and the 100 lux one as bright (false),
        // even though they come back to back.
        light(4f)
        light(100f)
        // Waits longer than a fifth of a second, so the rate limit does not hold back the next
        // reading.
        Thread.sleep(250)
        // A second bright reading crosses nothing, so it adds no report.
        light(100f)
        // Clearing active mutes the reports while the listener stays registered, so the 1 lux
        // reading after it is ignored.
        listener.active = false
        Thread.sleep(250)
        light(1f)
        assertEquals(listOf(true, false), reports)
        listener.stop()
        // stop unregisters the listener from the sensor manager.
        assertFalse(shadowOf(sensorManager).hasListener(listener))
    }

    @Test
    fun deviceMakeNamesTheMakerOnceAndCapitalised() {
        val activity = Robolectric.buildActivity(android.app.Activity::class.java).get()
        // A lower-case maker is capitalised and put before the model.
        ShadowBuild.setManufacturer("google")
        ShadowBuild.setModel("Pixel 7")
        val info = DeviceInfoProvider.createDeviceInfo(activity, "Barcode")
        assertEquals("Google Pixel 7", info.deviceMake)
        // bundleId is the package name, and productType is the string passed in.
        assertEquals(listOf(activity.packageName, "Barcode"), listOf(info.bundleId, info.productType))
        ShadowBuild.setManufacturer("samsung")
        // When the model already starts with the maker's name, in any case, the model is used as
        // it is, so the maker is not named twice.
        ShadowBuild.setModel("SAMSUNG SM-G991B")
        assertEquals("SAMSUNG SM-G991B", DeviceInfoProvider.createDeviceInfo(activity, "Text").deviceMake)
    }
}
