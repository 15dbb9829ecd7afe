/*
 * Retrofit callback for an image upload. It deletes the uploaded file whether the call succeeds or
 * fails, and stores the reply on the worker only for HTTP 200.
 */
package com.valdetra.datacapture.barinternal

import com.valdetra.datacapture.barcode.analytics.UploadBackgroundWorker
import java.io.File
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import upload.UploadSuccessResponse

internal class UploadCallback(
    private val file: File,
    private val worker: UploadBackgroundWorker
) : Callback<UploadSuccessResponse> {
    override fun onResponse(
        call: Call<UploadSuccessResponse>,
        response: Response<UploadSuccessResponse>
    ) {
        // Delete the temporary file
        file.delete()
        // Any other status, including other 2xx codes such as 201, leaves uploadResponse
        // unchanged.
        if (response.code() == 200) {
            worker.uploadResponse = response.body()
        }
    }

    override fun onFailure(call: Call<UploadSuccessResponse>, t: Throwable) {
        // Delete the temporary file
        file.delete()
    }
}
