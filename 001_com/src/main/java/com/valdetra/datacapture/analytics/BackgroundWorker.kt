/*
 * Uploads one captured image as a multipart request from a WorkManager worker. doWork builds a
 * Retrofit client, reads the path, user id and use case from the input data, and sends them in one
 * blocking call. The response is passed to ImageUploadCallback together with this worker, and the
 * Result depends only on whether uploadResult is set afterward.
 */
package com.valdetra.datacapture.analytics

import android.content.Context
import androidx.work.ListenableWorker.Result
import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import api.ApiService
import app.download.ImageUploadCallback
import com.google.gson.Gson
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
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import upload.UploadSuccessResponse

class BackgroundWorker (context : Context, params : WorkerParameters): Worker(context, params) {

    lateinit var apiService: ApiService
    var userId: String? = ""
    var useCase: String? = ""
    var imgPath: String? = ""
    /**
     * Read after the upload to choose success or failure; nothing in this class assigns it, and
     * the callback is given this worker.
     */
    var uploadResult: UploadSuccessResponse?= null

    override fun doWork(): Result {
        val httpLoggingInterceptor = HttpLoggingInterceptor()
        httpLoggingInterceptor.level = HttpLoggingInterceptor.Level.NONE

        // Connect, write and read may each take up to 60 seconds before the call throws into the
        // catch below.
        val client = OkHttpClient.Builder()
            .connectTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .addInterceptor(httpLoggingInterceptor)
            .build()

        // The base URL comes from a system property, with a built-in default when the property is
        // unset.
        apiService = Retrofit.Builder()
            .baseUrl(System.getProperty("valdetra.upload.url", "https://upload-service.example")!!)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build().create(ApiService::class.java)

        userId = inputData.getString("userId")
        useCase = inputData.getString("useCase")
        imgPath = inputData.getString("imgPath")
        // imgPath is required: a missing value throws here, before the try, so this method throws
        // instead of returning a Result.
        val file = File(imgPath!!)
        try {
            val map = HashMap<String, RequestBody>()
            val requestFile: RequestBody = file.asRequestBody("multipart/form-data".toMediaTypeOrNull())
            // The image travels as a part named "file" with the file's own name, while user id and
            // use case go as separate text/plain parts keyed in the map.
            val body: MultipartBody.Part = MultipartBody.Part.createFormData("file", file.name, requestFile)
            val requestUserId: RequestBody = userId!!.toRequestBody("text/plain".toMediaTypeOrNull())
            val requestUseCase: RequestBody = useCase!!.toRequestBody("text/plain".toMediaTypeOrNull())

            map["userId"] = requestUserId
            map["useCase"] = requestUseCase

            val call: Call<UploadSuccessResponse> = apiService.uploadImage(body, map)
            // The upload runs on this worker's thread. The callback gets this worker and the file,
            // so it can act on them when the call finishes; a transport failure ends in the catch.
            ImageUploadCallback(this,file).onResponse(call, call.execute())
        } catch (e : Exception) {
            // Any exception in the block, such as a missing userId or useCase or a network
            // timeout, deletes the local image and skips the callback.
            file.delete()
        }


        // The output holds the server's answer as JSON; with no answer the work has failed.
        val outputData = workDataOf("uploadsuccess" to uploadResult?.let { Gson().toJson(it) })
        return if (uploadResult != null) Result.success(outputData) else Result.failure(outputData)
    }



}
