/*
 * Captures info, funcAuth and the match-handler State at construction and passes them unchanged to
 * handleMatch on each invoke.
 */
package cn.valrorio.book.pages.book.customer.customer.components.customer_item

import androidx.compose.runtime.State

/**
 * info and funcAuth are fixed here, so new values need a new instance.
 */
private class ItemHandleMatchAction(
    private val info: CustomerInfoResult,
    private val funcAuth: Boolean,
    private val latestOnMatch: State<() -> Unit>
) : () -> Unit {
    override fun invoke() {
        handleMatch(info, funcAuth, latestOnMatch)
    }
}
