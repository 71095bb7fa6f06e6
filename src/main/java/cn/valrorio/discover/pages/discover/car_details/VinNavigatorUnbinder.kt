/*
 * Clears the VIN service's navigator binding when the owning disposable effect leaves composition.
 */
package cn.valrorio.discover.pages.discover.car_details

import androidx.compose.runtime.DisposableEffectResult
import cn.valrorio.common.services.vinService

class VinNavigatorUnbinder : DisposableEffectResult {
    override fun dispose() {
        vinService.bindNavigator(null)
    }
}
