/*
 * Suspending action that passes the stored context to state.onVisitClick.
 */
package cn.valrorio.shop.pages.shop.popularize.statistics.preview.details

import android.content.Context

private class VisitClickAction(
    private val state: PreviewDetailsState,
    private val context: Context,
) {
    suspend operator fun invoke() {
        state.onVisitClick(context)
    }
}
