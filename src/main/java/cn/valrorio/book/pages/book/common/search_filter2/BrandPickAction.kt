/*
 * Wraps the brand, navigation-callback and car-type state holders in a no-argument callable that
 * hands them to onBrandPick.
 */
package cn.valrorio.book.pages.book.common.search_filter2

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal class BrandPickAction(
    private val brandEvent: MutableState<String>,
    private val latestOnNavigate: State<(String, Map<String, Any?>) -> Unit>,
    private val carType: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Holders, not values, go in, so the callee sees their contents at click time.
        onBrandPick(
            brandEventState = brandEvent,
            latestOnNavigateState = latestOnNavigate,
            carTypeState = carType,
        )
    }
}
