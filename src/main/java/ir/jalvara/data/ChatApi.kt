/*
 * Posts a ChatBody as JSON to the backend's chat endpoint and exposes the reply as a cold flow of
 * SseEvent values, running the blocking OkHttp call on the IO dispatcher. A network error or
 * non-success status becomes one Failed event. Otherwise each event that sseEvents reads from the
 * body is emitted in order. A watcher coroutine ties the call's lifetime to the collector, and all
 * instances share one client.
 */
package ir.jalvara.data

import ir.jalvara.core.ChatBody
import ir.jalvara.core.ErrorKind
import ir.jalvara.core.hJson

import java.io.IOException
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.launch
import kotlinx.serialization.encodeToString

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Streams a reply from the web backend. */
class ChatApi(private val baseUrl: String) {

    fun stream(body: ChatBody): Flow<SseEvent> = flow {
        val request = Request.Builder()
            .url("$baseUrl/api/chat")
            .header("Accept", "text/event-stream")
            .post(hJson.encodeToString(body).toRequestBody("application/json".toMediaType()))
            .build()

        val call = client.newCall(request)
        // A watcher coroutine cancels the call as soon as the scope is cancelled, so a
        // blocked execute() or read does not outlive the collector.
        coroutineScope {
            // UNDISPATCHED runs the watcher into its try block before execute() starts, so its
            // finally always runs and cancels the call, even if cancellation arrives before the
            // watcher would first be scheduled.
            val watcher = launch(start = CoroutineStart.UNDISPATCHED) {
                try {
                    awaitCancellation()
                } finally {
                    call.cancel()
                }
            }
            try {
                val response = try {
                    call.execute()
                } catch (e: IOException) {
                    // An IOException caused by the watcher's cancel surfaces here as a
                    // CancellationException rather than a Network failure.
                    currentCoroutineContext().ensureActive()
                    emit(SseEvent.Failed(ErrorKind.Network)); return@coroutineScope
                }
                response.use { resp ->
                    if (!resp.isSuccessful) {
                        // An unreadable error body becomes empty, so httpFailure reports no
                        // message.
                        val text = try { resp.body.string() } catch (e: IOException) { "" }
                        emit(httpFailure(resp.code, resp.header("Content-Type"), text))
                        return@coroutineScope
                    }
                    for (event in sseEvents(resp.body.source())) {
                        currentCoroutineContext().ensureActive()
                        emit(event)
                    }
                }
            } finally {
                // Without this, coroutineScope would wait forever on the watcher's
                // awaitCancellation.
                watcher.cancel()
            }
        }
    }.flowOn(Dispatchers.IO)

    private companion object {
        // Streams are bounded only by a 330-second gap between reads, not by total duration.
        val client = OkHttpClient.Builder()
            .readTimeout(330, TimeUnit.SECONDS)
            .callTimeout(0, TimeUnit.SECONDS)   // no overall call limit
            .build()
    }
}
