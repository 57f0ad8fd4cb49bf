/*
 * Parses a login response whose data object carries a session id, a user and an auth token into a
 * Session result.
 */
package app.session

import app.api.ApiResponse
import app.api.AuthResult
import org.json.JSONObject

class Session(
    isError: Boolean,
    message: String?,
    val sessionId: String?,
    val user: AuthResult?,
    val authToken: String?
) : ApiResponse(isError, message) {

    companion object {
        fun parse(input: String): Session {
            // Any failure, such as malformed JSON, a missing key or an error from
            // AuthResult.parse, yields an error Session with every field null.
            return try {
                val data = JSONObject(input).getJSONObject("data")

                val sessionId = data.getString("croll_manga_sess_id")
                val user = AuthResult.parse(data.getJSONObject("user").toString())
                val authToken = data.getString("auth")

                Session(false, null, sessionId, user, authToken)
            } catch (e: Exception) {
                Session(true, null, null, null, null)
            }
        }
    }
}
