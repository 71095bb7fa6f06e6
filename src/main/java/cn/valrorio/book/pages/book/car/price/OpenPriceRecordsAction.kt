/*
 * Wraps openPriceRecords as a no-argument callback; unlike the keyboard actions, it captures the
 * book state and no route, cache key or loading flags.
 */
package cn.valrorio.book.pages.book.car.price

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.common.components.KeyboardCustomController

/** Opens the price records. */
internal class OpenPriceRecordsAction(
    private val navigatingToChild: MutableState<Boolean>,
    private val priceKeyboardController: KeyboardCustomController,
    private val activeCursor: MutableState<Int>,
    private val bill: MutableState<PriceBillData>,
    private val book: MutableState<PriceBookData>,
    private val latestOnNavigate: State<((String, Map<String, Any?>) -> Unit)?>,
) : () -> Unit {
    override fun invoke() {
        // latestOnNavigate wraps a nullable function type, so the value this call hands on may be
        // null.
        openPriceRecords(
            navigatingToChild,
            priceKeyboardController,
            activeCursor,
            bill,
            book,
            latestOnNavigate,
        )
    }
}
