/*
 * Chooses between capturing a document and listing captured documents.
 */
package com.valdetra.datacapture.config

enum class DocumentCaptureConfig {
    CAPTURE_DOCUMENT,
    CAPTURED_DOCUMENT_LIST,
    CAPTURED_DOCUMENT_LIST_WITH_CAPTURE
}
