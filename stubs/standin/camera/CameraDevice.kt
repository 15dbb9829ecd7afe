/*
 * Stand-in for the phone's camera: a back camera registered with Robolectric's camera shadows, so
 * that a session's own CameraX binding opens it, and frames made from pictures, each handed to the
 * analyzer the session subscribed on its ImageAnalysis, as the camera pipeline would.
 */
package standin.camera

import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.media.Image
import android.os.Looper
import android.util.Range
import android.util.Size
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.impl.TagBundle
import androidx.camera.core.impl.utils.ExifData
import androidx.camera.lifecycle.ProcessCameraProvider
import java.nio.ByteBuffer
import java.util.concurrent.Executor
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.StreamConfigurationMapBuilder

object CameraDevice {

    /** The sensor is mounted turned, as on a phone: frames come 90 degrees from upright. */
    const val SENSOR_ORIENTATION = 90

    fun install(context: Context) {
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        val sizes = listOf(Size(1920, 1080), Size(1280, 720), Size(640, 480), Size(320, 240))
        val map = StreamConfigurationMapBuilder.newBuilder().apply {
            for (size in sizes) {
                addOutputSize(ImageFormat.YUV_420_888, size)
                addOutputSize(0x21 /* JPEG as the HAL names it */, size)
                addOutputSize(ImageFormat.PRIVATE, size)
            }
        }.build()
        shadowOf(characteristics).apply {
            set(CameraCharacteristics.LENS_FACING, CameraMetadata.LENS_FACING_BACK)
            set(CameraCharacteristics.SENSOR_ORIENTATION, SENSOR_ORIENTATION)
            set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL)
            set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, intArrayOf(CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE))
            set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map)
            set(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE, Range(1f, 8f))
            set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 8f)
            set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
            set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, Rect(0, 0, 1920, 1080))
        }
        shadowOf(context.getSystemService(Context.CAMERA_SERVICE) as CameraManager).addCamera("0", characteristics)
    }

    /**
     * Hands [picture] (upright, as the user sees it) to the bound session's analyzer as one camera
     * frame, and returns once the session has closed the frame.
     */
    fun deliver(context: Context, picture: Bitmap, timeoutMs: Long = 60_000) {
        val (executor, analyzer) = awaitIdling(timeoutMs) { subscribedAnalyzer(context) }
        val frame = frame(picture)
        executor.execute { analyzer.analyze(frame) }
        awaitIdling(timeoutMs) { if (frame.closed) true else null }
    }

    /** A YUV_420_888 frame of [picture] as the sensor sees it. */
    fun frame(picture: Bitmap): FrameProxy {
        val sensor = Bitmap.createBitmap(picture, 0, 0, picture.width and 1.inv(), picture.height and 1.inv(),
            Matrix().apply { postRotate(-SENSOR_ORIENTATION.toFloat()) }, false)
        val w = sensor.width
        val h = sensor.height
        val argb = IntArray(w * h).also { sensor.getPixels(it, 0, w, 0, 0, w, h) }
        val y = ByteArray(w * h)
        val u = ByteArray(w * h / 4)
        val v = ByteArray(w * h / 4)
        for (row in 0 until h) for (col in 0 until w) {
            val p = argb[row * w + col]
            val r = p shr 16 and 255
            val g = p shr 8 and 255
            val b = p and 255
            y[row * w + col] = (((66 * r + 129 * g + 25 * b + 128) shr 8) + 16).toByte()
            if (row % 2 == 0 && col % 2 == 0) {
                val i = row / 2 * (w / 2) + col / 2
                u[i] = (((-38 * r - 74 * g + 112 * b + 128) shr 8) + 128).toByte()
                v[i] = (((112 * r - 94 * g - 18 * b + 128) shr 8) + 128).toByte()
            }
        }
        return FrameProxy(YuvImage(w, h, y, u, v), SENSOR_ORIENTATION)
    }

    /** The session's analyzer and its executor; CameraX has no public getter for them. */
    private fun subscribedAnalyzer(context: Context): Pair<Executor, ImageAnalysis.Analyzer>? {
        val provider = ProcessCameraProvider.getInstance(context).takeIf { it.isDone }?.get() ?: return null
        val impl = field(provider, "lifecycleCameraProvider")
        val repository = field(impl, "lifecycleCameraRepository")
        val cameras = repository.javaClass.getDeclaredMethod("getLifecycleCameras").apply { isAccessible = true }
            .invoke(repository) as Collection<*>
        val analysis = cameras.flatMap { (it as androidx.camera.lifecycle.LifecycleCamera).useCases }
            .filterIsInstance<ImageAnalysis>().firstOrNull() ?: return null
        val abstractAnalyzer = field(analysis, "mImageAnalysisAbstractAnalyzer")
        val analyzer = field(abstractAnalyzer, "mSubscribedAnalyzer") as ImageAnalysis.Analyzer? ?: return null
        return field(abstractAnalyzer, "mUserExecutor") as Executor to analyzer
    }

    private fun field(owner: Any, name: String): Any {
        var type: Class<*>? = owner.javaClass
        while (type != null) {
            type.declaredFields.firstOrNull { it.name == name }?.let { return it.apply { isAccessible = true }.get(owner) }
            type = type.superclass
        }
        throw NoSuchFieldException(name)
    }

    /** Runs the main looper until [probe] gives an answer, as the app's main thread would. */
    private fun <T> awaitIdling(timeoutMs: Long, probe: () -> T?): T {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            probe()?.let { return it }
            check(System.currentTimeMillis() < end) { "camera stand-in: no answer in $timeoutMs ms" }
            Thread.sleep(5)
        }
    }

    class YuvImage(private val w: Int, private val h: Int, y: ByteArray, u: ByteArray, v: ByteArray) : Image() {
        private val planes = arrayOf<Plane>(YuvPlane(y, w), YuvPlane(u, w / 2), YuvPlane(v, w / 2))
        override fun getFormat() = ImageFormat.YUV_420_888
        override fun getWidth() = w
        override fun getHeight() = h
        /**
         * Gives a new time on each call, so one frame's timestamp changes between reads, where a
         * camera image keeps the time it was captured.
         */
        override fun getTimestamp() = System.nanoTime()
        override fun getTransform() = 0
        override fun getScalingMode() = 0
        override fun getPlanes(): Array<Plane> = planes
        /**
         * Releases nothing and marks nothing closed; a real Image throws IllegalStateException
         * when it is used after close.
         */
        override fun close() {}
    }

    private class YuvPlane(private val bytes: ByteArray, private val rowStride: Int) : Image.Plane() {
        override fun getRowStride() = rowStride
        override fun getPixelStride() = 1
        override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(bytes)
    }

    class FrameProxy(private val image: Image, private val rotation: Int) : ImageProxy {
        @Volatile
        var closed = false
            private set
        private var crop = Rect(0, 0, image.width, image.height)

        /**
         * Only sets the flag that deliver waits on and leaves the image open, where a CameraX
         * frame closes its image.
         */
        override fun close() {
            closed = true
        }

        override fun getCropRect() = crop
        override fun setCropRect(rect: Rect?) {
            crop = rect ?: Rect(0, 0, image.width, image.height)
        }

        override fun getFormat() = image.format
        override fun getHeight() = image.height
        override fun getWidth() = image.width
        override fun getPlanes(): Array<ImageProxy.PlaneProxy> = image.planes.map { plane ->
            object : ImageProxy.PlaneProxy {
                override fun getRowStride() = plane.rowStride
                override fun getPixelStride() = plane.pixelStride
                override fun getBuffer(): ByteBuffer = plane.buffer
            }
        }.toTypedArray()

        override fun getImageInfo(): ImageInfo = object : ImageInfo {
            override fun getTagBundle(): TagBundle = TagBundle.emptyBundle()
            override fun getTimestamp() = image.timestamp
            // Always 90 here, however the session set its target rotation, where CameraX works
            // this value out from the sensor orientation and the target rotation.
            override fun getRotationDegrees() = rotation
            override fun getSensorToBufferTransformMatrix() = Matrix()
            override fun populateExifData(exifBuilder: ExifData.Builder) {}
        }

        override fun getImage(): Image = image
    }
}
