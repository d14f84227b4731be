/*
 * Sends JSON requests to the game server over the shared OkHttp client and decodes replies with
 * burghuntJson. Each public method takes the server base URL and builds a path under /api. All
 * requests run on the IO dispatcher. The call helper turns a non-2xx reply into ApiFailure,
 * carrying the server's ApiError message and code when the body parses. Network errors also become
 * ApiFailure.
 */
package de.vellerex.burghunt.app.data

import de.vellerex.burghunt.shared.protocol.ApiError
import de.vellerex.burghunt.shared.protocol.CreateGameRequest
import de.vellerex.burghunt.shared.protocol.CreateGameResponse
import de.vellerex.burghunt.shared.protocol.JoinRequest
import de.vellerex.burghunt.shared.protocol.JoinResponse
import de.vellerex.burghunt.shared.protocol.TakeoverRequest
import de.vellerex.burghunt.shared.protocol.VersionInfo
import de.vellerex.burghunt.shared.protocol.burghuntJson
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * REST-Client für den Server: Anlegen, Beitritt, Übernahme, Version, Löschen.
 */
class Api(private val http: OkHttpClient) {

    /**
     * Content type for every POST body built by post.
     */
    private val json = "application/json".toMediaType()

    /** Führt den Aufruf aus und entpackt ApiError, wenn der Server eine Ablehnung liefert. */
    private suspend fun <T> call(request: Request, serializer: KSerializer<T>): T =
        withContext(Dispatchers.IO) {
            try {
                // use closes the response even when decoding throws.
                http.newCall(request).execute().use { resp ->
                    val body = resp.body.string()
                    if (!resp.isSuccessful) {
                        // The body may not be an ApiError at all. Then the message falls back to
                        // the status, for example "Server antwortet mit 503", with a null code.
                        val err = runCatching {
                            burghuntJson.decodeFromString(ApiError.serializer(), body)
                        }.getOrNull()
                        throw ApiFailure(err?.message ?: "Server antwortet mit ${resp.code}", err?.code)
                    }
                    // A decoding failure here throws SerializationException, not IOException, so
                    // it reaches the caller without wrapping.
                    burghuntJson.decodeFromString(serializer, body)
                }
            } catch (e: IOException) {
                // Every IOException, timeouts included, becomes the same message; the original
                // exception is not attached.
                throw ApiFailure("Server nicht erreichbar. Gibt es Netz?")
            }
        }

    private fun <B> post(url: String, body: B, serializer: KSerializer<B>): Request =
        Request.Builder()
            .url(url)
            .post(burghuntJson.encodeToString(serializer, body).toRequestBody(json))
            .build()

    suspend fun createGame(base: String, gameName: String, playerName: String): CreateGameResponse =
        call(
            post("$base/api/games", CreateGameRequest(gameName, playerName), CreateGameRequest.serializer()),
            CreateGameResponse.serializer(),
        )

    suspend fun join(base: String, code: String, playerName: String): JoinResponse =
        call(
            post("$base/api/join", JoinRequest(code, playerName), JoinRequest.serializer()),
            JoinResponse.serializer(),
        )

    /** Erst über den Code die Spiel-ID besorgen, dann die Übernahme anfragen. */
    suspend fun takeover(base: String, code: String, pin: String, playerName: String): JoinResponse {
        // Plain GET. The code is trimmed and uppercased, so " ab12 " looks up AB12.
        val byCode = Request.Builder().url("$base/api/games/by-code/${code.trim().uppercase()}").build()
        val gameId = call(byCode, GameIdResponse.serializer()).gameId
        // Only reached if the lookup succeeded; a failed lookup has already thrown ApiFailure.
        return call(
            post(
                "$base/api/games/$gameId/takeover",
                TakeoverRequest(pin, playerName),
                TakeoverRequest.serializer(),
            ),
            JoinResponse.serializer(),
        )
    }

    suspend fun version(base: String): VersionInfo =
        call(Request.Builder().url("$base/api/version").build(), VersionInfo.serializer())

    /**
     * Unlike call, this reads no body and returns nothing. A 404 counts as success, so deleting a
     * game that is already gone does not fail.
     */
    suspend fun deleteGame(base: String, gameId: String, token: String) {
        withContext(Dispatchers.IO) {
            val req = Request.Builder()
                .url("$base/api/games/$gameId")
                .delete()
                .header("Authorization", "Bearer $token")
                .build()
            try {
                http.newCall(req).execute().use { resp ->
                    if (!resp.isSuccessful && resp.code != 404) {
                        throw ApiFailure("Löschen fehlgeschlagen (${resp.code})")
                    }
                }
            } catch (e: IOException) {
                throw ApiFailure("Server nicht erreichbar")
            }
        }
    }
}
