/*
 * Rebuilds one TFLite model file in the app cache from twelve asset parts. Parts 0 to 10 are
 * copied as they are. The last part is copied and then AES-decrypted with the supplied key into
 * part11. All twelve are then appended in order into a single output file. Only the concatenation
 * step is guarded: on failure there it returns null, while errors while copying or decrypting
 * propagate to the caller.
 */
package com.valdetra.datacapture.barinternal

import android.content.Context
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.RandomAccessFile
import javax.crypto.Cipher
import javax.crypto.CipherInputStream
import javax.crypto.spec.SecretKeySpec

object ModelFileLoader {

    fun extractModel(activity: Context, KEY :String): File? {
        val tempFiles = ArrayList<File>()

        // For i from 1 to 11 the name is part0 to part10. The list order here is the byte order of
        // the rebuilt model.
        for (i in 1..12) {
            // parts 0..10 ship plain; the last one ships encrypted as epart11
            val modelPart = copyAssetToCache(activity, if (i == 12) "epart11.tflite" else "part" + (i - 1) + ".tflite")
            if (i == 12) {
                val eModelPartFile = File(activity.cacheDir, "part11.tflite")
                // The key's UTF-8 bytes are used directly as the AES key, so cipher init throws
                // unless they are 16, 24 or 32 bytes long.
                decryptFile(modelPart, eModelPartFile, KEY)
                tempFiles.add(eModelPartFile)
            }
            else
                tempFiles.add(modelPart)
        }

        try {
            val concatenatedVolumeFile: File = concatenateFiles(activity, tempFiles)
            return concatenatedVolumeFile
        } catch (e: Exception) { e.printStackTrace() }
        return null
    }

    fun concatenateFiles(activity: Context, files: ArrayList<File>): File {
        val chunkSize = 1024 * 8 // 8 KB
        // The output name is fixed, so each call overwrites the previous file.
        val outFile = File(activity.cacheDir, "efficientdet-lite2_1.0.5.tflite")
        BufferedOutputStream(FileOutputStream(outFile)).use { bos ->
            for (partFile in files) {
                RandomAccessFile(partFile, "r").use { raf ->
                    val rafLength = raf.length()
                    // Each part is read as full 8 KB chunks plus a remainder. For example, 20000
                    // bytes gives 2 chunks (16384 bytes) and a final 3616-byte buffer.
                    val chunkCount = rafLength / chunkSize
                    val lastChunkSize = rafLength % chunkSize
                    for (i in 0 until chunkCount) {
                        val buffer = ByteArray(chunkSize)
                        var readSize: Int
                        if (raf.read(buffer).also { readSize = it } != -1) {
                            bos.write(buffer)
                        }
                    }
                    if (lastChunkSize > 0) {
                        val buffer = ByteArray(lastChunkSize.toInt())
                        var readSize: Int
                        if (raf.read(buffer).also { readSize = it } != -1) {
                            bos.write(buffer)
                        }
                    }
                }
            }
        }

        return outFile
    }


    /**
     * The asset is copied under its own name, overwriting any earlier copy in the cache.
     */
    private fun copyAssetToCache(context: Context, filename: String): File {
        val outFile = File(context.cacheDir, filename)

        FileOutputStream(outFile).use { outStream ->
            context.assets.open(filename).use { inputStream ->
                inputStream.copyTo(outStream)
            }
        }
        return outFile
    }

    private fun decryptFile(inputFile: File, decryptedFile: File, key: String) {
        val fis = FileInputStream(inputFile)
        val fos = FileOutputStream(decryptedFile)

        val secretKeySpec = SecretKeySpec(key.toByteArray(Charsets.UTF_8), "AES")
        // "AES" without a mode uses the provider's default mode and padding, which the encrypted
        // asset must match.
        val cipher = Cipher.getInstance("AES")

        cipher.init(Cipher.DECRYPT_MODE, secretKeySpec)

        // Closing the CipherInputStream also closes fis; fos is closed explicitly inside the
        // block.
        CipherInputStream(fis, cipher).use { `in` ->
            val buffer = ByteArray(8)
            var read = `in`.read(buffer)
            while (read != -1) {
                fos.write(buffer, 0, read)
                read = `in`.read(buffer)
            }
            fos.flush()
            fos.close()
        }
    }

}
