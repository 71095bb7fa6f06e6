/*
 * Packages a close-page request as a named suspend action. It holds the page state closePage
 * needs: the result flag, event name, sold record, videos, image lists, sort flags and the latest
 * back handler. On invoke it forwards them unchanged.
 */
package cn.valrorio.book.pages.book.customer.sold_records.album.album

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/**
 * 关闭页面动作类
 *
 * 把"调用 [closePage] + 所需的各组 state"集中到一个具名类里。
 */
class ClosePageAction(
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
    private val latestOnBack: State<() -> Unit>,
) {
    /**
     * Because invoke suspends, callers must run it inside a coroutine. latestOnBack is held as a
     * State, so closePage can read whatever back handler is current when it runs rather than the
     * one present when the action was built.
     */
    suspend operator fun invoke() {
        closePage(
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
            carSortChanged = carSortChanged,
            certSortChanged = certSortChanged,
            otherSortChanged = otherSortChanged,
            latestOnBack = latestOnBack,
        )
    }
}
