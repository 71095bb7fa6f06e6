/*
 * Album page disposal handler that, unless a child page is being opened, unregisters the preview
 * event callback and runs the clear-video, dispatch-result and snapshot-saving callbacks. Each
 * value is read from its State when dispose runs, so the newest callbacks are used rather than
 * those current at construction.
 */
package cn.valrorio.book.pages.book.car.album.album

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import cn.valrorio.common.utils.EventUtil

class AlbumDisposeEffect(
	private val navigatingToChild: MutableState<Boolean>,
	private val latestPreviewCallbackId: State<String>,
	private val latestClearVideoCallback: State<() -> Unit>,
	private val latestDispatchResult: State<() -> Unit>,
	private val latestSavePageSnapshot: State<() -> Unit>
) : DisposableEffectResult {
	override fun dispose() {
		// Leaving for a child page keeps the album's callbacks and state alive.
		if (navigatingToChild.value) return
		// A blank id means no preview callback is registered, so EventUtil.off is skipped.
		latestPreviewCallbackId.value.takeIf { it.isNotBlank() }?.let { EventUtil.off(it) }
		latestClearVideoCallback.value.invoke()
		latestDispatchResult.value.invoke()
		latestSavePageSnapshot.value.invoke()
	}
}
