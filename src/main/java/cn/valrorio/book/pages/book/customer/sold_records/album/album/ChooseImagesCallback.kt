/*
 * Wraps the image-picker confirmation as a plain (List<String>) -> Unit function object so it can
 * be passed to a picker as a callback. At construction it captures the coroutine scope, the tab
 * index, the three image lists, their sort-changed flags and soldId. On invoke it forwards all of
 * them, together with the picked urls, to onImagesPicked.
 */
package cn.valrorio.book.pages.book.customer.sold_records.album.album

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * 选图确认回调类
 *
 * 持有选图后上传所需的 scope、tab 与各组图片/排序状态，收到选中的地址列表后交给 [onImagesPicked] 处理。
 */
class ChooseImagesCallback(
    private val scope: CoroutineScope,
    private val tab: Int,
    private val certImages: MutableState<List<AlbumImage>>,
    private val otherImages: MutableState<List<AlbumImage>>,
    private val carImages: MutableState<List<AlbumImage>>,
    private val certSortChanged: MutableState<Boolean>,
    private val otherSortChanged: MutableState<Boolean>,
    private val carSortChanged: MutableState<Boolean>,
    private val soldId: MutableLongState,
) : (List<String>) -> Unit {
    /**
     * tab is a plain Int fixed when the callback is built, so picks go to the tab that was active
     * then, not to whichever tab is shown when the picker returns.
     */
    override fun invoke(urls: List<String>) {
        onImagesPicked(
            scope = scope,
            tab = tab,
            certImages = certImages,
            otherImages = otherImages,
            carImages = carImages,
            certSortChanged = certSortChanged,
            otherSortChanged = otherSortChanged,
            carSortChanged = carSortChanged,
            soldId = soldId,
            selectedUrls = urls,
        )
    }
}
