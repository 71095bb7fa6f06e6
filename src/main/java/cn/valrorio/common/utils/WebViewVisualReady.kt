/*
 * Fades a WebView to full opacity after its first visual frame following the call, or after a
 * fallback delay, whichever comes first, and then runs onReady.
 */
package cn.valrorio.common.utils

import android.webkit.WebView

private const val WEB_VIEW_FADE_DURATION_MILLIS = 120L
private const val WEB_VIEW_VISUAL_READY_FALLBACK_MILLIS = 600L

fun WebView?.revealWebViewAfterFirstVisualFrame(
    isCurrent: (() -> Boolean)? = null,
    onReady: () -> Unit
) {
    val view = this ?: return
    val expectedUrl = view.url
    // By default, the reveal goes ahead only if the URL has not changed since the call.
    val shouldReveal = isCurrent ?: { view.url == expectedUrl }
    var revealed = false

    fun reveal() {
        // Both triggers call this, so the flag keeps the fade and onReady to a single run.
        if (revealed || !shouldReveal()) return
        revealed = true
        view.animate()
            .alpha(1f)
            .setDuration(WEB_VIEW_FADE_DURATION_MILLIS)
            .withEndAction { onReady() }
            .start()
    }

    view.postVisualStateCallback(System.nanoTime(), object : WebView.VisualStateCallback() {
        override fun onComplete(requestId: Long) {
            reveal()
        }
    })
    view.postDelayed({ reveal() }, WEB_VIEW_VISUAL_READY_FALLBACK_MILLIS)
}
