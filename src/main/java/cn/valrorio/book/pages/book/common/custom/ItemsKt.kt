package cn.valrorio.book.pages.book.common.custom

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

suspend fun BookCommonCustomItemsPage_onCustom(
    scope: CoroutineScope,
    logger: Logger,
    loading: MutableState<Boolean>,
    book: MutableState<CustomItemsBookInfo>,
    lastAuthRefreshTime: MutableState<Long>,
    type: MutableState<String>,
    navigator: State<(String, Map<String, Any?>) -> Unit>,
    titleInput: MutableState<String>,
    parent: MutableState<String>,
    customItems: MutableState<List<CustomItemsOption>>,
) {
    // Ignores repeat taps until the previous attempt clears loading.
    if (loading.value) return
    loading.value = true
    val minSpinnerMs = 600L
    val startTime = System.currentTimeMillis()
    try {
        if (hasCustomPermissionByLocal(book)) {
            scope.launch {
                refreshBookAuthIfNeeded(book, lastAuthRefreshTime, logger, force = false)
            }
        } else {
            // Without local permission, refresh synchronously with force so the admin and
            // customItem checks below read fresh data; otherwise the refresh runs in the
            // background and is not awaited.
            refreshBookAuthIfNeeded(book, lastAuthRefreshTime, logger, force = true)
        }

        // 检查管理员权限
        val isAdmin = book.value.bookRole == "管理员" || book.value.managerRole

        // Admins skip both checks; a blank type reports only the wait toast.
        if (!isAdmin) {
            if (type.value.isBlank()) {
                Uni.showToast("请稍后")
                return
            }
            if (!book.value.customItem) {
                showPermissionAlertDialog()
                return
            }
        }
        navigator.value.invoke(
            "pages/book/common/custom/edit",
            mapOf(
                "title" to editTitle(type, titleInput),
                "type" to type.value,
                "parent" to parent.value,
                "book" to book.value.toRouteMap(),
                "customItems" to customItems.value.map { it.toRouteMap() }
            )
        )
    } catch (e: Exception) {
        logger.error("[CustomItems] open custom edit failed", e.message ?: "")
        Uni.showFailToast("打开页面失败")
    } finally {
        // Keep the loading state visible for at least minSpinnerMs
        val elapsed = System.currentTimeMillis() - startTime
        // This also runs after the early returns. For example, finishing after 200 ms waits a
        // further 400 ms.
        if (elapsed < minSpinnerMs) {
            delay(minSpinnerMs - elapsed)
        }
        loading.value = false
    }
}
