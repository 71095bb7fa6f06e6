/*
 * Bundles the album page's teardown into a DisposableEffectResult, which Compose calls when the
 * effect leaves composition. dispose first runs its synchronous steps: it clears the preview and
 * video callback ids, then dispatches a result built from the event name, sold record, videos and
 * image lists. It then launches persistSortOnLeave in the given scope. The image lists and soldId
 * feed both the dispatch and the sort save.
 */
package cn.valrorio.book.pages.book.customer.sold_records.album.album

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 页面退出清理 effect 类
 *
 * dispose 时依次：
 *   - clearPreviewCallback / clearVideoCallback / dispatchResult（同步）
 *   - scope.launch { persistSortOnLeave(...) }（异步保存排序）
 */
class AlbumPageDisposeEffect(
    private val scope: CoroutineScope,
    private val previewCallbackId: MutableState<String>,
    private val videoCallbackId: MutableState<String>,
    private val resultDispatched: MutableState<Boolean>,
    private val eventName: MutableState<String>,
    private val soldRaw: MutableState<Map<String, Any?>>,
    private val soldId: MutableLongState,
    private val carVideo: MutableState<String>,
    private val certVideo: MutableState<String>,
    private val otherVideo: MutableState<String>,
    private val certImages: MutableState<List<AlbumImage>>,
    private val otherImages: MutableState<List<AlbumImage>>,
    private val carImages: MutableState<List<AlbumImage>>,
    private val carSortChanged: MutableState<Boolean>,
    private val certSortChanged: MutableState<Boolean>,
    private val otherSortChanged: MutableState<Boolean>,
) : DisposableEffectResult {
    /**
     * dispose is not a suspend function, so any suspending work has to be launched rather than
     * awaited here. The callback clearing and the result dispatch therefore finish before the sort
     * save can start.
     */
    override fun dispose() {
        clearPreviewCallback(previewCallbackId)
        clearVideoCallback(videoCallbackId)
        dispatchResult(
            resultDispatched = resultDispatched,
            eventName = eventName,
            soldRaw = soldRaw,
            soldId = soldId,
            carVideo = carVideo,
            certVideo = certVideo,
            otherVideo = otherVideo,
            certImages = certImages,
            otherImages = otherImages,
            carImages = carImages,
        )
        // The save runs in scope and reads the three sort-changed flags, so persistSortOnLeave
        // decides from those flags which groups to store.
        scope.launch {
            persistSortOnLeave(
                soldId = soldId,
                carSortChanged = carSortChanged,
                certSortChanged = certSortChanged,
                otherSortChanged = otherSortChanged,
                certImages = certImages,
                otherImages = otherImages,
                carImages = carImages,
            )
        }
    }
}
