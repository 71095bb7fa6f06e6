/*
 * Opens the bookset creation page in init mode. When the current bookset id is not 0L it navigates
 * at once. Otherwise it first creates a default bookset on the IO dispatcher behind a loading
 * indicator, and navigates only if that succeeds.
 */
package cn.valrorio.book.pages.home.components

import cn.valrorio.common.services.booksetManagerService
import cn.valrorio.common.utils.Uni

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 确保默认账套存在
 */
suspend fun ensureBooksetInit(
    onNavigate: (path: String, params: Map<String, Any>) -> Unit
) {
    if (booksetManagerService.bookset.bsId != 0L) {
        onNavigate("pages/bookset/manage/create/create", mapOf("mode" to "init"))
        return
    }
    Uni.showLoading(timeout = 5000)
    val success = withContext(Dispatchers.IO) {
        createDefaultBooksetSuccess()
    }
    // The indicator is hidden before the result is checked, so both success and failure clear it.
    Uni.hideLoading()
    if (!success) {
        Uni.showFailToast("创建失败")
        return
    }
    onNavigate("pages/bookset/manage/create/create", mapOf("mode" to "init"))
}
