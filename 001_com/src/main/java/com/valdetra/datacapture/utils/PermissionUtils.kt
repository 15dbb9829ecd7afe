/*
 * Wraps runtime permission checks, requests and result parsing for activities and fragments.
 * Single-permission requests wrap the name in a one-element array and forward to the array
 * overloads, which call ActivityCompat or the fragment itself. The two result helpers judge
 * callback arrays differently: one needs some matching entry granted, the other fails on any
 * matching entry denied.
 */
package com.valdetra.datacapture.utils

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.annotation.IntRange
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment

/**
 * Permission Utils
 *
 */
object PermissionUtils {

    /**
     * 检查权限
     *
     * @return true if the permission is granted
     */
    fun checkPermission(context: Context, permission: String): Boolean {
        // Any result other than PERMISSION_GRANTED gives false.
        return PackageManager.PERMISSION_GRANTED == ActivityCompat
            .checkSelfPermission(context, permission)
    }

    fun requestPermission(activity: Activity, permission: String, @IntRange(from = 0) requestCode: Int) {
        requestPermissions(activity, arrayOf(permission), requestCode)
    }

    fun requestPermission(fragment: Fragment, permission: String, @IntRange(from = 0) requestCode: Int) {
        requestPermissions(fragment, arrayOf(permission), requestCode)
    }

    fun requestPermissions(activity: Activity, permissions: Array<String>, @IntRange(from = 0) requestCode: Int) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode)
    }

    fun requestPermissions(fragment: Fragment, permissions: Array<String>, @IntRange(from = 0) requestCode: Int) {
        fragment.requestPermissions(permissions, requestCode)
    }

    /**
     * 处理权限请求结果.
     *
     * @return true if the requested permission was granted
     */
    fun requestPermissionsResult(requestPermission: String,
                                 permissions: Array<String>,
                                 grantResults: IntArray): Boolean {
        permissions.indices.forEach {
            // Indexes grantResults by the permissions index, so it must be at least as long.
            // Returns at the first granted match, so a denied duplicate elsewhere is ignored.
            if (requestPermission == permissions[it] && grantResults[it] == PackageManager.PERMISSION_GRANTED) {
                return true
            }
        }
        return false
    }

    fun requestPermissionsResult(requestPermissions: Array<String>,
                                 permissions: Array<String>,
                                 grantResults: IntArray): Boolean {
        permissions.indices.forEach {
            // Names outside requestPermissions are skipped, so an empty array or one with no
            // requested names yields true.
            if (requestPermissions.contains(permissions[it]) && grantResults[it] != PackageManager.PERMISSION_GRANTED)
                return false
        }
        return true
    }
}
