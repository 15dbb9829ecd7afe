/*
 * Runs as a WorkManager worker that uploads one image file as a multipart PUT, with userId and
 * useCase sent as text parts, through a Retrofit client built fresh on every run. The file path
 * and both text values come from the worker's input data. The call runs synchronously, and its
 * response goes to UploadCallback along with this worker. The work result then depends only on
 * whether uploadResponse has been set by the time doWork returns.
 */
package com.valdetra.datacapture.barcode.analytics

import android.content.Context
import androidx.work.Data
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.google.gson.Gson
import com.valdetra.datacapture.barinternal.FileUploadService
import com.valdetra.datacapture.barinternal.UploadCallback
import upload.UploadSuccessResponse
import java.io.File
import java.util.HashMap
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class UploadBackgroundWorker(context: Context, workerParameters: WorkerParameters) :
    Worker(context, workerParameters) {
    lateinit var apiService: FileUploadService

    /**
     * These three fields are filled from inputData at the start of doWork and keep the last run's
     * values.
     */
    var userId: String? = ""
    var useCase: String? = ""
    var imgPath: String? = ""
    /**
     * Stays null unless something outside doWork assigns it; doWork itself only reads it.
     */
    var uploadResponse: UploadSuccessResponse? = null

    /**
     * The upload runs on this worker's thread, so the callback has run when the output is built;
     * the work succeeds only with the server's answer.
     */
    override fun doWork(): Result {
        val interceptor = HttpLoggingInterceptor()
        // At level NONE the interceptor adds no log output.
        interceptor.setLevel(HttpLoggingInterceptor.Level.NONE)

        val httpClient: OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .addInterceptor(interceptor)
            .build()

        // The base URL comes from the "valdetra.datacenter.url" system property. Because a
        // non-null default is given, the !! cannot fail here.
        val apiAdapter = Retrofit.Builder().baseUrl(System.getProperty("valdetra.datacenter.url", "https://datacenter.example")!!)
            .client(httpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()

        apiService = apiAdapter.create(FileUploadService::class.java)

        // getString returns null for a missing key. A missing userId or useCase then fails at its
        // !! below, inside the try.
        userId = inputData.getString("userId")
        useCase = inputData.getString("useCase")
        imgPath = inputData.getString("imgPath")

        val file = File(imgPath)
        try {
            val params = HashMap<String, RequestBody>()
            val fileRequest = file.asRequestBody("image/*".toMediaTypeOrNull())
            val fileData = MultipartBody.Part.createFormData(
                "file", file.name, fileRequest
            )
            val userIdBody = userId!!.toRequestBody("text/plain".toMediaTypeOrNull())
            val useCaseRequestBody = useCase!!.toRequestBody("text/plain".toMediaTypeOrNull())
            params["userId"] = userIdBody
            params["useCase"] = useCaseRequestBody
            // execute blocks this worker thread until the server answers or a timeout above
            // expires.
            val call = apiService.upload(fileData, params)
            UploadCallback(file, this).onResponse(call, call.execute())
        } catch (t: Exception) {
            // Failures while building or sending the request reach this catch, and they discard
            // the image.
            file.delete()
        }
        // The "uploadsuccess" key holds the response serialized to JSON, or null when there is no
        // response.
        val output: Data = Data.Builder().put("uploadsuccess", uploadResponse?.let { Gson().toJson(it) }).build()
        // Failure ends this work without a retry; WorkManager retries only on Result.retry().
        return if (uploadResponse != null) Result.success(output) else Result.failure(output)
    }
}
