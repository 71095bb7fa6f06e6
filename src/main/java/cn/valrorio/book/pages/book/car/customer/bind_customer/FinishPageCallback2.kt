/*
 * Wraps finishPage as a no-argument function, binding the page's cache key and back-handler state.
 */
package cn.valrorio.book.pages.book.car.customer.bind_customer

import androidx.compose.runtime.State

internal class FinishPageCallback2(
    private val cacheKey: String,
    private val latestOnBack: State<() -> Unit>,
) : () -> Unit {
    override fun invoke() {
        finishPage(cacheKey, latestOnBack)
    }
}
