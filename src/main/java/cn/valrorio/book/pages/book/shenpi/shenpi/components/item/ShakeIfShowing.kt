/*
 * Requests a shake by bumping a shared counter, unless the item is hidden or is already shaking.
 */
package cn.valrorio.book.pages.book.shenpi.shenpi.components.item

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State

internal fun shakeIfShowing(
    latestShowItem: State<Boolean>,
    latestShakeRunning: State<Boolean>,
    shakeSignal: MutableIntState
) {
    if (!latestShowItem.value || latestShakeRunning.value) return
    // Each request gives a new count, for example 2 becomes 3.
    shakeSignal.intValue = shakeSignal.intValue + 1
}
