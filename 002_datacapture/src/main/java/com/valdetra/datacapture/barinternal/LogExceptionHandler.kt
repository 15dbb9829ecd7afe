/*
 * Coroutine exception handler that can be added to a coroutine context; it logs an exception's
 * message at debug level under the tag "Error", and logs nothing when the message is null.
 */
package com.valdetra.datacapture.barinternal

import android.util.Log
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

internal class LogExceptionHandler :
    AbstractCoroutineContextElement(CoroutineExceptionHandler),
    CoroutineExceptionHandler{
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        exception.message?.let { Log.d("Error", it) }
    }

}
