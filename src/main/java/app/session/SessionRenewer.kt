/*
 * Renews the session by asking ApiClient to load it again.
 */
package app.session

import app.api.ApiClient

class SessionRenewer(
        private val network: ApiClient
) {
    @Throws(ApiException::class)
    fun renew() {
        network.loadSession()
    }
}
