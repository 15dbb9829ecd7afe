/*
 * Retrofit callback for an upload call: it stores the response body on the worker, then deletes
 * the temporary file after an HTTP 200 response or any transport failure; other status codes keep
 * the file.
 */
package app.download

import com.valdetra.datacapture.analytics.BackgroundWorker
import java.io.File
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import upload.UploadSuccessResponse

class ImageUploadCallback(
    val worker: BackgroundWorker,
    val tempFile: File
) : Callback<UploadSuccessResponse> {

    override fun onResponse(call: Call<UploadSuccessResponse>, response: Response<UploadSuccessResponse>) {
        worker.uploadResult = response.body()
        if (response.code() == 200) {
            tempFile.delete()
        }
    }

    override fun onFailure(call: Call<UploadSuccessResponse>, t: Throwable) {
        tempFile.delete()
    }
}
