/*
 * Waits 400 ms in the calling coroutine, then sets showCreateShops to true; cancelling during the
 * wait leaves it unchanged.
 */
package cn.valrorio.shop.pages.home.components

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class ShowCreateShopsDelay(private val showCreateShops: MutableState<Boolean>) {
    suspend operator fun invoke(scope: CoroutineScope) { delay(400); showCreateShops.value = true }
}
