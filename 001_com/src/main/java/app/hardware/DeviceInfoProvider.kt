/*
 * Builds a DeviceInfo from the activity's package name, the Settings.Secure ANDROID_ID and Build
 * fields, tagged with the caller's product type.
 */
package app.hardware

import android.app.Activity
import android.os.Build
import android.provider.Settings
import com.valdetra.datacapture.model.DeviceInfo
import java.util.Locale

object DeviceInfoProvider {
    fun createDeviceInfo(mActivity: Activity, productType: String): DeviceInfo {
        val packageName = mActivity.packageName
        val android_id = Settings.Secure.getString(
            mActivity.contentResolver,
            Settings.Secure.ANDROID_ID
        )

        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL
        // Avoids repeating the brand: manufacturer "Google" with model "Pixel 7" gives "Google
        // Pixel 7", while a model already starting with the manufacturer (ignoring case) is used
        // alone.
        var make = if (model.startsWith(manufacturer, ignoreCase = true)) model else "$manufacturer $model"

        // The empty check guards the index; a lowercase first letter is title-cased, so "samsung
        // SM-X" becomes "Samsung SM-X".
        if (make.isNotEmpty()) {
            val firstChar = make[0]
            if (Character.isLowerCase(firstChar)) {
                make = make.replaceFirstChar { it.titlecase(Locale.ROOT) }
            }
        }

        val sdkVersion = Build.VERSION.SDK_INT

        return DeviceInfo().apply {
            deviceMake = make
            osVersion = Build.VERSION.RELEASE.toString()
            // This is Build.DEVICE, the device code name, not the Build.MODEL text used for make.
            deviceModel = Build.DEVICE
            bundleId = packageName
            deviceId = android_id
            this.productType = productType
        }
    }
}
