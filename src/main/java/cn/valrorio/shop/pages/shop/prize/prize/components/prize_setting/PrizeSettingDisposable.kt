package cn.valrorio.shop.pages.shop.prize.prize.components.prize_setting

import androidx.compose.runtime.DisposableEffectResult

// Resets the controller's data loader when the effect leaves the composition.
class PrizeSettingDisposable(
    private val controller: PrizeSettingController,
) : DisposableEffectResult {
    /**
     * After disposal the controller's getData does nothing, so later calls cannot reach state from
     * a composition that has left.
     */
    override fun dispose() {
        controller.getData = PrizeSettingNoOp
    }
}
