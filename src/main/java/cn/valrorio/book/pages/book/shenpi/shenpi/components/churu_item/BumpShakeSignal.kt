package cn.valrorio.book.pages.book.shenpi.shenpi.components.churu_item

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State

// Triggers one more shake only while the item is shown and no shake is running
suspend fun bumpShakeSignal(
    latestShowItem: State<Boolean>,
    latestShakeRunning: State<Boolean>,
    shakeSignal: MutableIntState
) {
    // Reads the latest states at call time, so a hidden item or running shake skips the bump.
    if (latestShowItem.value && !latestShakeRunning.value) {
        shakeSignal.intValue = shakeSignal.intValue + 1
    }
}
