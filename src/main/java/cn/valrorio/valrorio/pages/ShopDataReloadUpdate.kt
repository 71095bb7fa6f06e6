/*
 * Builds a coroutine block that re-reads isCurrentMinishopMarket into the shared market flag on
 * each run.
 */
package cn.valrorio.valrorio.pages

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

internal fun shopDataReloadUpdate(
    currentShopIsMarket: MutableState<Boolean>
): suspend CoroutineScope.() -> Unit = {
    currentShopIsMarket.value = isCurrentMinishopMarket()
}
