/*
 * Builds a coroutine block that resets the market flag from isCurrentMinishopMarket every time it
 * runs.
 */
package cn.valrorio.valrorio.pages

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

internal fun removeShopChangeListenerUpdate(
    currentShopIsMarket: MutableState<Boolean>
): suspend CoroutineScope.() -> Unit = {
    currentShopIsMarket.value = isCurrentMinishopMarket()
}
