/*
 * Disposal handler that removes a lifecycle event observer from its owner's lifecycle, so it stops
 * getting events once the effect leaves composition.
 */
package cn.valrorio.book.pages.book.car.album.album

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class AlbumObserverDisposeEffect(
	private val lifecycleOwner: androidx.lifecycle.LifecycleOwner,
	private val observer: LifecycleEventObserver
) : DisposableEffectResult {
	override fun dispose() {
		lifecycleOwner.lifecycle.removeObserver(observer)
	}
}
