/*
 * Opens the terms or privacy page for a link label. If no activity can handle the view intent, it
 * shows a dialog with the page's short URL instead. Both maps are keyed by the localized label
 * strings, so callers must pass text equal to one of those labels.
 */
package app.legal

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.elbenia.obvovan.R

class SettingsPresenter(private val context: Context) {

    private val termsLabel: String = context.getString(R.string.terms)
    private val termsShortUrl: String = context.getString(R.string.short_url_terms)
    private val termsUrl: String = context.getString(R.string.url_terms)
    private val privacyLabel: String = context.getString(R.string.privacy)
    private val privacyShortUrl: String = context.getString(R.string.short_url_privacy)
    private val privacyUrl: String = context.getString(R.string.url_privacy)
    /**
     * Maps each label to its short URL, which is used only in the fallback dialog.
     */
    private val shortUrlMap = mapOf(
        privacyLabel to privacyShortUrl,
        termsLabel to termsShortUrl
    )

    private val urlMap = mapOf(
        privacyLabel to privacyUrl,
        termsLabel to termsUrl
    )

    fun openLink(annotationValue: String) {
        try {
            // The full URL comes from urlMap by label, and no options bundle is passed.
            ContextCompat.startActivity(
                context,
                Intent(Intent.ACTION_VIEW, Uri.parse(urlMap[annotationValue])),
                null
            )
        } catch (ignored: ActivityNotFoundException) {
            // No browser available: show the short URL instead
            val builder = AlertDialog.Builder(context)
            // The format string gets the label as its first argument and the short URL as its
            // second.
            builder.setMessage(
                String.format(
                    context.getString(R.string.to_read_the_page_visit_url),
                    annotationValue,
                    shortUrlMap[annotationValue]
                )
            )
            // OK only dismisses the dialog, because NoOpClickListener does nothing.
            builder.setPositiveButton(
                "OK",
                NoOpClickListener
            )
            builder.show()
        }
    }

}
