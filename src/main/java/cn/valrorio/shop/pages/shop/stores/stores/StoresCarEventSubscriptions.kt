/*
 * Unregisters three car-related event subscriptions on dispose, removing each stored id from its
 * stores event name so the handlers stop receiving events.
 */
package cn.valrorio.shop.pages.shop.stores.stores

import androidx.compose.runtime.DisposableEffectResult

import cn.valrorio.common.utils.EventUtil

private class StoresCarEventSubscriptions(
	private val carSystemSub: String,
	private val licenseSub: String,
	private val carLocationSub: String,
) : DisposableEffectResult {
	override fun dispose() {
		EventUtil.off("stores.carSystem", carSystemSub)
		EventUtil.off("stores.licenseAttribution", licenseSub)
		EventUtil.off("stores.carLocation", carLocationSub)
	}
}
