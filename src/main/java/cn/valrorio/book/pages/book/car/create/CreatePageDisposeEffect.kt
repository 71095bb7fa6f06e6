/*
 * Tears down the car create page's bill-scoped state when its composable leaves composition,
 * unless the page is only being covered by a child page. Teardown releases the album upload
 * session, drops a matching draft cache, removes the per-bill service, refreshes saved bills,
 * clears pending cost and sale updates, then resets the shared BillService.
 */
package cn.valrorio.book.pages.book.car.create

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import cn.valrorio.book.pages.book.car.album.album.releaseCarAlbumUploadSession
import cn.valrorio.book.pages.book.car.create.components.clearPendingCarCostLocalUpdate
import cn.valrorio.book.pages.book.car.create.components.clearPendingCarSaleLocalUpdate
import cn.valrorio.book.services.billRefreshService
import cn.valrorio.book.services.BillService
import cn.valrorio.book.services.serviceRegistry

internal class CreatePageDisposeEffect(
    private val billService: BillService,
    private val navigatingToChild: MutableState<Boolean>,
    private val isDuplicateCarNumberPreviewPage: Boolean,
    private val pageInstanceId: Long,
    private val routeBill: MutableLongState
) : DisposableEffectResult {
    override fun dispose() {
        val cachedState = CreatePageStateCache.peek()
        // The draft cache belongs to this page only when both its route bill id and target user id
        // match; a missing target compares as 0L.
        val shouldPreserveState = cachedState != null &&
                cachedState.routeBillId == routeBill.longValue &&
                cachedState.targetUserId == (billService.target?.userId ?: 0L)
        // Skip teardown if this page flagged child navigation, or if the matching cache reports
        // that a child is navigating.
        if (!navigatingToChild.value && !(shouldPreserveState && CreatePageStateCache.isChildNavigating())) {
            val billId = billService.bill.billId
            releaseCarAlbumUploadSession(billId)
            if (shouldPreserveState) {
                // 父页离开时也要清理草稿缓存
                CreatePageStateCache.clear()
            }
            // 车辆页面退出时，销毁当前 bill 对应的局部服务
            serviceRegistry.removeBillService(billId)
            if (billId > 0L) {
                // 兜底刷新
                billRefreshService.refreshBill(billId)
            }
            clearPendingCarCostLocalUpdate(billId)
            clearPendingCarSaleLocalUpdate(billId)
            // 退出页面时清除自动识别的剪贴板 VIN 并重置 service
            billService.clearAutoClipboardVinOnPageExit()
            billService.reset()
            if (isDuplicateCarNumberPreviewPage && pageInstanceId > 0L) {
                CreatePageBillServiceStore.remove(pageInstanceId, billService)
            }
        }
    }
}
