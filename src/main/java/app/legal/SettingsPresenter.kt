package app.legal

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import b.a.k.c_2
import b.f.e.a_2
import com.elbenia.obvovan.R

class SettingsPresenter(private val context: Context) {

    private val termsLabel: String = context.getString(R.string.terms)
    private val termsShortUrl: String = context.getString(R.string.short_url_privacy)
    private val termsUrl: String = context.getString(R.string.url_terms)
    private val privacyLabel: String = context.getString(R.string.privacy)
    private val privacyShortUrl: String = context.getString(R.string.short_url_privacy)
    private val privacyUrl: String = context.getString(R.string.url_privacy)
    /**
     * Both maps are keyed by the visible label text, so annotationValue must match R.string.terms
     * or R.string.privacy exactly.
     */
    private val shortUrlMap = mapOf(
        privacyLabel to privacyShortUrl,
        termsLabel to termsShortUrl
    )

    private val urlMap = mapOf(
        privacyLabel to privacyUrl,
        termsLabel to termsUrl
    )

    /**
     * Only ActivityNotFoundException is handled. A label not in the maps finds no URL in either.
     */
    fun openLink(annotationValue: String) {
        try {
            a_2.a(
                context,
                Intent(Intent.ACTION_VIEW, Uri.parse(urlMap[annotationValue])),
                null
            )
        } catch (ignored: ActivityNotFoundException) {
            // No browser available: show the short URL instead
            val builder = c_2.a_2(context)
            // The format arguments are the clicked label, then its short URL.
            builder.a(
                String.format(
                    context.getString(R.string.to_read_the_page_visit_url),
                    annotationValue,
                    shortUrlMap[annotationValue]
                )
            )
            builder.a(
                "OK",
                NoOpClickListener
            )
            builder.c()
        }
    }

}
