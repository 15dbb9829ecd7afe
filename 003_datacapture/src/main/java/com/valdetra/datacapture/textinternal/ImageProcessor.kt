/*
 * Turns YUV_420_888 camera frames into opaque ARGB_8888 bitmaps using integer arithmetic, crops
 * and rotates bitmaps in one step, and copies bundled assets into the cache directory. The methods
 * share no state besides the clamp range.
 */
package com.valdetra.datacapture.textinternal

import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.media.Image
import java.io.File
import java.io.FileOutputStream

object ImageProcessor {
    /**
     * Channel sums carry 10 fractional bits, so 0 until 262144 (2^18) is exactly the span that shr
     * 10 maps onto 0..255.
     */
    private val CLAMP_RANGE = 0 until 262144

    /**
     * Copies an asset from the assets folder to the cache directory and returns the
     * resulting [File].
     */
    fun copyAssetToCache(context: Context, fileName: String): File {
        // A cached file with the same name is overwritten, and use closes both streams even if the
        // copy fails.
        val outFile = File(context.cacheDir, fileName)
        FileOutputStream(outFile).use { output ->
            context.assets.open(fileName).use { input ->
                input.copyTo(output)
            }
        }
        return outFile
    }

    /**
     * Converts a YUV_420_888 [Image] to an ARGB_8888 [Bitmap].
     */
    fun imageToBitmap(image: Image): Bitmap {
        return when (image.format) {
            ImageFormat.YUV_420_888 -> {
                val yuvBytes = image.planes.map { plane ->
                    with(plane.buffer) {
                        // Copies the whole plane from the buffer's current position, then rewinds
                        // so the buffer can be read again.
                        ByteArray(capacity()).also { get(it); rewind() }
                    }
                }
                val pixels = IntArray(image.width * image.height)

                val yRowStride = image.planes[0].rowStride
                val uvRowStride = image.planes[1].rowStride
                val uvPixelStride = image.planes[1].pixelStride
                var yScaled: Int
                var r: Int
                var g: Int
                var b: Int
                var pixelsIndex: Int = 0
                for (j in 0 until image.height) {
                    val yIndex = j * yRowStride
                    // Chroma rows are half height, so rows 4 and 5 both read chroma row 2.
                    val uvIndex = uvRowStride * (j shr 1)
                    for (i in 0 until image.width) {
                        // Columns are halved too, then multiplied by the pixel stride, which
                        // covers both planar and interleaved chroma layouts.
                        val uvOffset = uvIndex + (i shr 1) * uvPixelStride
                        // Coefficients are scaled by 1024, and luma below 16 is clamped to zero
                        // before scaling.
                        yScaled = 1192 * ((yuvBytes[0][yIndex + i].toInt() and 255) - 16).coerceAtLeast(0)
                        r = yScaled + 1634 * ((yuvBytes[2][uvOffset].toInt() and 255) - 128)
                        g =
                            yScaled - 833 * ((yuvBytes[2][uvOffset].toInt() and 255) - 128) - 400 * ((yuvBytes[1][uvOffset].toInt() and 255) - 128)
                        b = yScaled + 2066 * ((yuvBytes[1][uvOffset].toInt() and 255) - 128)
                        // For example, r = 102400 gives 102400 shr 10 = 100, a negative r gives 0,
                        // and r = 300000 gives 255.
                        r =
                            if (r in CLAMP_RANGE) r shr 10 else if (r < CLAMP_RANGE.first) 0 else 255
                        g =
                            if (g in CLAMP_RANGE) g shr 10 else if (g < CLAMP_RANGE.first) 0 else 255
                        b =
                            if (b in CLAMP_RANGE) b shr 10 else if (b < CLAMP_RANGE.first) 0 else 255

                        // -0x1000000 sets alpha to 0xFF, so every pixel is opaque.
                        pixels[pixelsIndex++] = (-0x1000000
                                or (r shl 16 and 0xff0000)
                                or (g shl 8 and 0xff00) or (b and 0xff))
                    }
                }

                val bitmap = android.graphics.Bitmap.createBitmap(
                    image.width,
                    image.height,
                    android.graphics.Bitmap.Config.ARGB_8888
                )
                // The pixel array has no row padding, so its stride equals the image width.
                bitmap.setPixels(pixels, 0, image.width, 0, 0, image.width, image.height)
                return bitmap
            }
            else -> throw IllegalArgumentException("Unsupported image format ${image.format}")
        }
    }

    /**
     * Crops the given bitmap to [cropRect] and rotates it by [rotationDegrees].
     */
    fun rotateAndCrop(bitmap: Bitmap, rotationDegrees: Int, cropRect: Rect): Bitmap {
        // Create a transformation matrix for image rotation and preRotate it by rotationDegrees.
        val matrix = Matrix()
        // Rotation is about the origin. createBitmap crops to cropRect first, then applies the
        // matrix with filtering, and throws if the rectangle extends past the source.
        matrix.preRotate(rotationDegrees.toFloat())
        // Create a new Bitmap from the given bitmap but with the cropRect and matrix applied.
        return Bitmap.createBitmap(
            bitmap,
            cropRect.left,
            cropRect.top,
            cropRect.width(),
            cropRect.height(),
            matrix,
            true
        )
    }
}
