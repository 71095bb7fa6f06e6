/*
 * Holds a pending upload: the tab, the addresses to upload, the three image lists with their
 * sort-changed flags, and soldId, all fixed at construction. Invoking it in a coroutine passes
 * everything to uploadImages, which receives every group's state, not just the target tab's.
 */
package cn.valrorio.book.pages.book.customer.sold_records.album.album

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

/**
 * 上传图片动作类
 *
 * 持有 tab、待上传的地址列表以及各组图片/排序状态，调用 [uploadImages] 完成上传。
 */
class UploadImagesAction(
    private val tab: Int,
    private val uris: List<String>,
    private val certImages: MutableState<List<AlbumImage>>,
    private val otherImages: MutableState<List<AlbumImage>>,
    private val carImages: MutableState<List<AlbumImage>>,
    private val certSortChanged: MutableState<Boolean>,
    private val otherSortChanged: MutableState<Boolean>,
    private val carSortChanged: MutableState<Boolean>,
    private val soldId: MutableLongState,
) {
    /**
     * soldId and the lists are passed as state holders, so uploadImages sees their values at the
     * time it runs, not at the time the action was created.
     */
    suspend operator fun invoke() {
        uploadImages(
            certImages = certImages,
            otherImages = otherImages,
            carImages = carImages,
            certSortChanged = certSortChanged,
            otherSortChanged = otherSortChanged,
            carSortChanged = carSortChanged,
            soldId = soldId,
            tab = tab,
            uris = uris,
        )
    }
}
