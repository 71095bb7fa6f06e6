/*
 * Runs when the create page leaves composition and decides whether its bill session ends. The
 * session is kept while navigatingToChild is set. It is also kept while the cached page snapshot
 * matches this bill and target user and the cache still marks a child navigation. Otherwise the
 * album upload session and the bill service for routeBillId are released, and a matching snapshot
 * is cleared.
 */
package cn.valrorio.book.pages.book.car.create

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.valrorio.book.pages.book.car.album.album.releaseCarAlbumUploadSession
import cn.valrorio.book.services.BillService
import cn.valrorio.book.services.serviceRegistry

class CreatePageReleaseDisposable(
    private val billService: BillService,
    private val navigatingToChild: MutableState<Boolean>,
    private val routeBillId: MutableLongState
) : DisposableEffectResult {
    override fun dispose() {
        // 子页导航期间视为同一创建页会话，不清理账单服务
        val currentPageStateSnapshot = CreatePageStateCache.peek()
        // Matches on both bill id and target user id, with a missing target compared as 0L. A null
        // snapshot never matches.
        val hasNavigatedToChild =
            currentPageStateSnapshot != null &&
                currentPageStateSnapshot.routeBillId == routeBillId.longValue &&
                currentPageStateSnapshot.targetUserId == (billService.getTarget()?.userId ?: 0L)
        val keepSession = navigatingToChild.value ||
            (hasNavigatedToChild && CreatePageStateCache.isChildNavigating())
        // A routeBillId of 0 skips the release, since there is no bill to unbind.
        if (!keepSession && routeBillId.longValue != 0L) {
            // 解绑相册上传会话并移除账单服务
            releaseCarAlbumUploadSession(routeBillId.longValue)
            serviceRegistry.removeBillService(routeBillId.longValue)
        }
        // Clears the cache only when its snapshot belongs to this page, so a snapshot for another
        // bill or user is left alone.
        if (!keepSession && hasNavigatedToChild) {
            CreatePageStateCache.clear()
        }
    }
}
