/*
 * Rebuilds a model file for a ModelType by copying twelve part assets into the cache, decrypting
 * the last one with AES using the caller's key, and concatenating the parts into one named cache
 * file. prepareModel drives the sequence, getPartPrefix picks the asset names and mergeFiles
 * writes the output. The order of fileList is the byte order of the model: plain parts 0–10 come
 * first and the decrypted part 11 comes last.
 */
package com.valdetra.datacapture.textinternal

import android.content.Context
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.OutputStream
import java.io.RandomAccessFile
import java.util.ArrayList
import javax.crypto.Cipher
import javax.crypto.CipherInputStream
import javax.crypto.spec.SecretKeySpec

object ModelAssembler {

    fun prepareModel(activity: Context, process: ModelType, key: String): File? {

        /* Make a list of file so that those can be merged into a single merged file */
        val fileList = ArrayList<File>()
        val prefix: String = getPartPrefix(process)

        // Passes 1–11 copy plain parts numbered 0–10, and pass 12 handles the encrypted part 11.
        for (i in 1..12) {
            if (i == 12) {
                // the last part is stored encrypted and must be decrypted first
                val path = 'e'+ prefix + 11 + ".tflite"
                val file: File = ImageProcessor.copyAssetToCache(
                    activity,
                    path
                )

                val f = File(activity.cacheDir, getPartPrefix(process) + 11 + ".tflite")
                val fis = FileInputStream(file)
                val fos = FileOutputStream(f)

                // The key's UTF-8 bytes are used directly as the AES key, so they must be 16, 24
                // or 32 bytes long or init throws.
                val keyBytes: ByteArray = key.toByteArray(charset("UTF-8"))
                val secretKeySpec = SecretKeySpec(keyBytes, "AES")
                val cipher: Cipher = Cipher.getInstance("AES")
                cipher.init(Cipher.DECRYPT_MODE, secretKeySpec)
                val cis = CipherInputStream(fis, cipher)
                var b: Int
                val d = ByteArray(8)
                // read returns the number of bytes it filled, and only that many are written, so a
                // short final read is copied exactly.
                while (cis.read(d).also { b = it } != -1) {
                    fos.write(d, 0, b)
                }
                fos.flush()
                fos.close()
                cis.close()

                fileList.add(f)
            } else {
                val sb = StringBuilder(prefix)
                sb.append(i-1).append(".tflite")// part files are numbered from 0

                val path = sb.toString()
                val file: File = ImageProcessor.copyAssetToCache(
                    activity,
                    path
                )
                fileList.add(File(file.path))
            }
        }
        var assembleModel: File? = null
        // Only merge failures are caught here and turned into a null result; copy or decrypt
        // exceptions above propagate to the caller.
        try {
            // Merge the Files
            assembleModel = mergeFiles(activity, fileList, process)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
        return assembleModel
    }

    fun mergeFiles(mContext: Context, fileParts: ArrayList<File>, process: ModelType):File {
        val chunkSize = 8192
        val model: File
        val cacheDirectory = mContext.cacheDir
        // Any type other than the first three falls through to the container classifier file name.
        model = if (process == ModelType.TIRE_DET) {
            File(cacheDirectory, "tyre-char-rec-yolov4-tiny_v1.10.tflite")
        } else if (process == ModelType.TIRE_CLS) {
            File(cacheDirectory, "eff-net-tyre-char-cls-v1.7.tflite")
        } else if (process == ModelType.CONTAINER_DET) {
            File(cacheDirectory, "yolov5s_container_det_v1.0.5.tflite")
        } else {
            File(cacheDirectory, "container_char_cls_v1.0.3.tflite")
        }
        val mergingStream: OutputStream = BufferedOutputStream(FileOutputStream(model))
        for (f in fileParts) {
            val inputStream = RandomAccessFile(f, "r")
            // A 20000-byte part gives 2 full chunks of 8192 bytes and a last chunk of 3616 bytes.
            val totalChunks = inputStream.length() / chunkSize
            val lastChunkSize = inputStream.length() % chunkSize
            var i = 0L
            while (i < totalChunks) {
                val data = ByteArray(chunkSize)
                if (inputStream.read(data) != -1) {
                    mergingStream.write(data)
                }
                i++
            }
            if (lastChunkSize > 0) {
                val data = ByteArray(lastChunkSize.toInt())
                if (inputStream.read(data) != -1) {
                    mergingStream.write(data)
                }
            }
            inputStream.close()
        }
        // Closing flushes the buffered stream; the model file is complete only after this call.
        mergingStream.close()
        return model
    }

    fun getPartPrefix(modelType: ModelType): String {
        // The else branch covers CONTAINER_CLS.
        return if(modelType == ModelType.TIRE_DET) {
            "tire_det_part"
        }else if(modelType == ModelType.TIRE_CLS) {
            "tire_cls_part"
        }else if(modelType == ModelType.CONTAINER_DET) {
            "container_det_part"
        }else{
            "container_cls_part"
        }
    }

    enum class ModelType {
        TIRE_DET,TIRE_CLS,CONTAINER_DET,CONTAINER_CLS
    }

}
