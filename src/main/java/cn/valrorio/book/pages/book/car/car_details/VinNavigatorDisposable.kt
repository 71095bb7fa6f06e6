/*
 * Disposal result that clears vinService's navigator by binding null when the effect ends.
 */
package cn.valrorio.book.pages.book.car.car_details

import androidx.compose.runtime.DisposableEffectResult

import cn.valrorio.common.services.vinService

class VinNavigatorDisposable : DisposableEffectResult {
    override fun dispose() {
        vinService.bindNavigator(null)
    }
}
