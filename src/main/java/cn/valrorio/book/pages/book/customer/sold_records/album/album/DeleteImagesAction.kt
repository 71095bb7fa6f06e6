/*
 * Captures the tab, the removed addresses and soldId at creation. When invoked inside a coroutine,
 * it hands them to persistDeleteImages to store the deletion.
 */
package cn.valrorio.book.pages.book.customer.sold_records.album.album

import androidx.compose.runtime.MutableLongState

/**
 * 删除图片动作类
 *
 * 持有 tab、被删除的地址列表与 soldId，调用 [persistDeleteImages] 持久化删除结果。
 */
class DeleteImagesAction(
    private val tab: Int,
    private val removed: List<String>,
    private val soldId: MutableLongState,
) {
    suspend operator fun invoke() {
        persistDeleteImages(
            soldId = soldId,
            tab = tab,
            removed = removed,
        )
    }
}
