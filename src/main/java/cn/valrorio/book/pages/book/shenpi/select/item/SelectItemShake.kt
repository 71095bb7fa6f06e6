package cn.valrorio.book.pages.book.shenpi.select.item

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State

// Starts a new shake when the item is shown and no shake is running yet.
private fun shakeOnShowItem(
    latestShowItem: State<Boolean>,
    latestShakeRunning: State<Boolean>,
    shakeSignal: MutableIntState
) {
    // Reading both states at call time picks up their latest values, so a shake already in
    // progress is never restarted by a repeated show.
    if (latestShowItem.value && !latestShakeRunning.value) {
        // Only the change of value matters; any observer keyed on this counter reruns once per
        // increment.
        shakeSignal.intValue = shakeSignal.intValue + 1
    }
}
