/*
 * Holds seven subscription ids and, when the effect is disposed, removes each one from its
 * matching search, store, return-shake or route-transition event name.
 */
package cn.valrorio.shop.pages.shop.stores.stores

import androidx.compose.runtime.DisposableEffectResult

import cn.valrorio.common.utils.EventUtil

private class StoresEventSubscriptions(
	private val marketSub: String,
	private val brandSub: String,
	private val filterSub: String,
	private val carportSub: String,
	private val sortSub: String,
	private val returnShakeId: String,
	private val routeTransitionId: String,
) : DisposableEffectResult {
	/**
	 * Each id must stay paired with the event it was registered on, or that handler stays attached
	 * after disposal.
	 */
	override fun dispose() {
		EventUtil.off("search.markets", marketSub)
		EventUtil.off("search.brand", brandSub)
		EventUtil.off("stores.filter", filterSub)
		EventUtil.off("stores.carport", carportSub)
		EventUtil.off("stores.sort", sortSub)
		EventUtil.off("minishop-returnShake", returnShakeId)
		EventUtil.off("main.routeTransition.finished", routeTransitionId)
	}
}
