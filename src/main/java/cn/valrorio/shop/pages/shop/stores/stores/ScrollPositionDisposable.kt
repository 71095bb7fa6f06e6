/*
 * Adapts scroll saving to a DisposableEffect, storing the page and list scroll states under the
 * tab key when the effect is disposed.
 */
package cn.valrorio.shop.pages.shop.stores.stores

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.DisposableEffectResult

private class ScrollPositionDisposable(private val tabCacheKey: String, private val pageScrollState: ScrollState, private val listState: LazyListState) :
	DisposableEffectResult {

	override fun dispose() {

		saveScrollPosition(tabCacheKey, pageScrollState, listState)

	}

}
