package ir.jalvara.data

import ir.jalvara.core.ErrorKind
import ir.jalvara.core.hJson

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Turn a non-2xx chat response into the [SseEvent.Failed] the UI should reason from.
 * Server errors, 404 and 405 without a JSON content type count as the backend being down;
 * otherwise the body is parsed for a `reason` and a `message` or `detail`.
 */
fun httpFailure(code: Int, contentType: String?, body: String): SseEvent.Failed {
    val looksJson = contentType.orEmpty().contains("json")
    // && binds before ||, so any JSON content type takes the parse path. For example, 503 with
    // application/json gives Server, 503 with text/html gives Down, and 400 with text/html gives
    // Server.
    if (code < 500 && code != 404 && code != 405 || looksJson) {
        var reason = if (code == 429) ErrorKind.Rate else ErrorKind.Server
        val obj = try {
            hJson.parseToJsonElement(body) as? JsonObject
        } catch (e: IllegalArgumentException) {
            // malformed JSON body — fall through to the bare status handling
            null
        }
        if (code == 429 &&
            (obj?.get("reason") as? JsonPrimitive)?.contentOrNull == "busy"
        ) reason = ErrorKind.Busy
        // message wins over detail, and a non-string value leaves the message empty.
        val message = ((obj?.get("message") ?: obj?.get("detail")) as? JsonPrimitive)
            ?.takeIf { it.isString }?.content
        return SseEvent.Failed(reason, message ?: "")
    }
    return SseEvent.Failed(ErrorKind.Down) // backend absent or unhealthy
}
