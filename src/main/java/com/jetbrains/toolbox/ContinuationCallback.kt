/*
 * Adapts OkHttp's asynchronous Callback to a suspended coroutine. A response resumes the
 * continuation with that response. A failure resumes it with the IOException, unless the
 * continuation was already cancelled.
 */
package com.jetbrains.toolbox

import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class ContinuationCallback internal constructor(internal val continuation: CancellableContinuation<Response>) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        if (continuation.isCancelled) return
        continuation.resumeWithException(e)
    }

    override fun onResponse(call: Call, response: Response) {
        continuation.resume(response)
    }
}
