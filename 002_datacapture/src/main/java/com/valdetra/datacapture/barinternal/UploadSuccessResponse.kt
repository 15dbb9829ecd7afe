/*
 * Upload reply holding a status code, optional message and untyped data.
 */
package com.valdetra.datacapture.barinternal

internal data class UploadSuccessResponse(
    val data: Any?,
    val message: String?,
    val status: Int
)
