/*
 * Holds the upload endpoint's reply: payload, optional message and status code.
 */
package upload

data class UploadSuccessResponse(
    val data: Any?,
    val message: String?,
    val status: Int
)
