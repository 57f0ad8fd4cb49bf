/*
 * Stores terms acceptance as a boolean preference that defaults to false and is only ever set to
 * true. apply writes it asynchronously.
 */
package app.terms

import android.content.SharedPreferences

class PrefsTermsStore(private val store: SharedPreferences) : TermsStore {

    override fun isAccepted(): Boolean {
        return store.getBoolean("hasAcceptedTerms", false)
    }

    override fun acceptTerms() {
        store.edit()
            .putBoolean("hasAcceptedTerms", true)
            .apply()
    }

}
