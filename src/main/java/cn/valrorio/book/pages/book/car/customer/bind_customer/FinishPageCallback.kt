/*
 * Adapts finishPage to a no-argument function, binding this page's cache key and back-handler
 * state.
 */
package cn.valrorio.book.pages.book.car.customer.bind_customer

import androidx.compose.runtime.State

internal class FinishPageCallback(
    private val cacheKey: String,
    private val latestOnBack: State<() -> Unit>,
) : () -> Unit {
    override fun invoke() {
        finishPage(cacheKey, latestOnBack)
    }
}
