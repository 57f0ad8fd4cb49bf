/*
 * Shows the legal string with its annotated parts tinted and the terms and privacy parts
 * clickable. Clicking a link hands the link's visible text to SettingsPresenter, which opens the
 * matching page. Text and movement method are set in init, after the superclass constructor has
 * run, so they replace any text given in the layout.
 */
package com.obvovan.onboarding

import android.content.Context
import android.text.Annotation
import android.text.SpannableString
import android.text.Spanned
import android.text.SpannedString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.view.View
import app.legal.SettingsPresenter
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import com.elbenia.obvovan.R

class OnboardingLegalTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr) {

    /**
     * The resource must contain annotation markup. A plain string would make getText return a
     * String, and this cast would fail.
     */
    private val fullText = context.getText(R.string.legal_text) as SpannedString
    /**
     * Mutable copy that keeps fullText's spans. New spans are added here, while their offsets are
     * read from fullText.
     */
    private val spannableText = SpannableString(fullText)

    init {
        // Annotated parts of the legal text: "terms" and "privacy_link" become links, all are tinted
        val annotations = fullText.getSpans(0, fullText.length, Annotation::class.java)
        for (annotation in annotations) {
            when (annotation.value) {
                "terms" -> {
                    setSpan(annotation)
                }
                "privacy_link" -> {
                    setSpan(annotation)
                }
            }

            spannableText.setSpan(
                ForegroundColorSpan(ContextCompat.getColor(context, R.color.cr_orange)),
                fullText.getSpanStart(annotation),
                fullText.getSpanEnd(annotation), 0
            )
        }
        text = spannableText
        // Without LinkMovementMethod, touches would not reach the ClickableSpans.
        movementMethod = LinkMovementMethod.getInstance()
    }

    private fun setSpan(annotation: Annotation) {
        // The link's key is the covered text, not the annotation value, so that text must equal a
        // label known to SettingsPresenter.
        spannableText.setSpan(
            createLinkSpan(getAnnotatedText(annotation, fullText)),
            fullText.getSpanStart(annotation),
            fullText.getSpanEnd(annotation),
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
    }

    private fun createLinkSpan(annotationValue: String) = object : ClickableSpan() {
        override fun updateDrawState(ds: TextPaint) {
            super.updateDrawState(ds)
            // Keeps the link colour set by the superclass but removes the underline.
            ds.isUnderlineText = false
        }

        override fun onClick(widget: View) {
            SettingsPresenter(context).openLink(annotationValue)
        }
    }

    private fun getAnnotatedText(annotation: Annotation, text: Spanned): String {
        return text.subSequence(
            text.getSpanStart(annotation),
            text.getSpanEnd(annotation)
        ).toString()
    }
}
