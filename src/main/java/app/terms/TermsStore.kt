/*
 * Terms-acceptance contract whose factory always returns the SharedPreferences-backed
 * implementation.
 */
package app.terms

import android.content.SharedPreferences

interface TermsStore {
    fun isAccepted(): Boolean
    fun acceptTerms()

    companion object {
        fun create(store: SharedPreferences): TermsStore {
            return PrefsTermsStore(store)
        }
    }
}
