package com.valdetra.datacapture.utils

import android.app.Activity
import android.graphics.Bitmap
import java.io.File
import java.io.FileOutputStream

object StorageUtils {

    /**
     * Saves [bitmap] as a JPEG in the app's own [folder] (under its files directory) and returns
     * the file's path, or null when it can't be written. [fileName] defaults to a time stamp.
     */
    fun addBitmapToStorage(bitmap: Bitmap, activity: Activity, folder: String, fileName: String?): String? {
        val dir = File(activity.filesDir, folder)
        // "scan" gives scan.jpg, null gives IMG_ plus milliseconds; an existing file of that name
        // is overwritten.
        val file = File(dir, (fileName ?: "IMG_${System.currentTimeMillis()}") + ".jpg")
        return try {
            dir.mkdirs()
            // JPEG quality 90; the stream is closed even when writing fails.
            FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            file.absolutePath
        } catch (e: Exception) {
            null
        }
    }

    /**
     * The absolute path of a stored file: a relative path is taken from the app's files directory.
     */
    fun getPath(activity: Activity, path: String): String {
        val file = File(path)
        // "scans/a.jpg" becomes scans/a.jpg under filesDir; an absolute path comes back as given.
        return if (file.isAbsolute) file.path else File(activity.filesDir, path).absolutePath
    }
}
