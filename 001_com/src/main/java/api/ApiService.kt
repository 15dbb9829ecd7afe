/*
 * Declares the Retrofit endpoints: a multipart PUT that sends one image part plus named text
 * parts, and a POST that validates a license key from an AuthKey header and a string map body.
 */
package api

import com.valdetra.datacapture.model.subscription.SubscriptionResponse
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.PartMap
import upload.UploadSuccessResponse

interface ApiService {

    @Multipart
    @PUT("/optiscan/uploadfile")
    fun uploadImage(
        @Part image: MultipartBody.Part,
        @PartMap parts: HashMap<String, RequestBody>
    ): Call<UploadSuccessResponse>


    @POST("LicenseKey/ValidateLicenseKey")
    @JvmSuppressWildcards
    fun validateLicenseKey(
        @Header("AuthKey") authKey: String,
        @Body body: java.util.HashMap<String, String>
    ): Call<SubscriptionResponse>

}
