/*
 * Flow collector that writes each emitted (page, index, offset) triple into
 * StorePreviewScrollCache under one fixed tab key.
 */
package cn.valrorio.shop.pages.shop.stores.stores

import kotlinx.coroutines.flow.FlowCollector

private class TabScrollCacheCollector(

	private val tabCacheKey: String,

) : FlowCollector<Triple<Int, Int, Int>> {

	override suspend fun emit(value: Triple<Int, Int, Int>) {

		val (page, index, offset) = value

		StorePreviewScrollCache.set(tabCacheKey, page, index, offset)

	}

}
