/*
 * Declares the Retrofit endpoint for the image upload. It sends a multipart PUT with the file part
 * plus one text part per map key, and parses the answer as UploadSuccessResponse.
 */
package com.valdetra.datacapture.barinternal

import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.Multipart
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.PartMap
import upload.UploadSuccessResponse

interface FileUploadService {

    /**
     * The leading slash makes Retrofit resolve the path from the host root, ignoring any path in
     * the base URL.
     */
    @Multipart
    @PUT("/optiscan/uploadfile")
    fun upload(
        @Part image: MultipartBody.Part, @PartMap hashMap: HashMap<String, RequestBody>
    ): Call<UploadSuccessResponse>
}
