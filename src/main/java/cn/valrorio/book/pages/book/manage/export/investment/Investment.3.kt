package cn.valrorio.book.pages.book.manage.export.investment

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private fun copyDownloadLink(
    scope: CoroutineScope,
    exportFileId: MutableLongState,
    logger: Logger,
) {
    // The id is read once here, so the request uses the value present at the tap, not any later
    // change.
    val fid = exportFileId.longValue
    if (fid <= 0L) {
        Uni.showFailToast("导出文件信息异常")
        return
    }
    scope.launch {
        try {
            val resp = withContext(Dispatchers.IO) {
                fetchDownloadLinkResponse(fid)
            }
            // Any non-200 code shows the server message, falling back to the default text.
            if (resp.responseCode() != 200) {
                Uni.showFailToast(resp.responseMsg("获取链接失败"))
                return@launch
            }
            val link = resp["data"].asString()
            // A blank link counts as failure, so the clipboard is never overwritten with empty
            // text.
            if (link.isBlank()) {
                Uni.showFailToast("获取链接失败")
                return@launch
            }
            Uni.setClipboardData(link)
            Uni.showSuccessToast("复制成功")
        } catch (e: Throwable) {
            logger.error("[BookManageExportInvestment] copy link failed", e.message ?: "")
            Uni.showFailToast("网络异常，请稍后再试")
        }
    }
}

private fun showExportSuccessDialog(
    billType: MutableState<String>,
    startDate: MutableState<String>,
    endDate: MutableState<String>,
    scope: CoroutineScope,
    exportFileId: MutableLongState,
    logger: Logger,
) {
    val fileNameHint =
        "导出成功\n账单Excel表格下载链接: \n  " +
            "账本流水账单-${billType.value}-${startDate.value}--${endDate.value}.xlsx"
    Uni.showModal(
        title = "提示",
        content = fileNameHint,
        showCancel = true,
        cancelText = "取消",
        confirmText = "复制下载链接",
    ) { r ->
        if (r.confirm) copyDownloadLink(scope, exportFileId, logger)
    }
}

private fun doExport(
    scope: CoroutineScope,
    bookId: MutableLongState,
    logger: Logger,
    billType: MutableState<String>,
    dateType: MutableState<String>,
    startDate: MutableState<String>,
    endDate: MutableState<String>,
    account: MutableState<String>,
    exportFileId: MutableLongState,
    ) {
    val uid = userService.user.userId
    // Both ids must be positive, and they are checked before the loading indicator appears.
    if (uid <= 0L || bookId.longValue <= 0L) {
        Uni.showFailToast("页面参数错误")
        return
    }
    scope.launch {
        Uni.showLoading("正在导出账本流水")
        try {
            // The request holds the state values as they are when the coroutine runs.
            val params = InvestmentExportRequest(
                    userId = uid,
                    bookId = bookId.longValue,
                    billType = billType.value,
                    dateType = dateType.value,
                    startDate = startDate.value,
                    endDate = endDate.value,
                    account = account.value,
                )
            val data = withContext(Dispatchers.IO) {
                fetchExportResponse(params)
            }
            // Loading is hidden on every path: here once a response arrives, and in the catch
            // block on failure.
            Uni.hideLoading()
            if (data.responseCode() == 200) {
                val payload = data["data"].asMap()
                val status = payload?.get("status").asInt()
                // Status -1 means the file is still being generated, so no id is stored and the
                // user is sent to the export record list instead of being shown a link.
                if (status == -1) {
                    Uni.showToast("正在生成中，请5分钟之后在导出记录中下载！")
                } else {
                    // The id is stored before the dialog opens because the copy action reads it
                    // from this state only when the user confirms.
                    exportFileId.longValue = payload?.get("id").asLong()
                    showExportSuccessDialog(
                        billType = billType,
                        startDate = startDate,
                        endDate = endDate,
                        scope = scope,
                        exportFileId = exportFileId,
                        logger = logger,
                    )
                }
            } else {
                Uni.showFailToast(data.responseMsg("导出失败"))
            }
        } catch (e: Throwable) {
            logger.error(
                "[BookManageExportInvestment] export failed",
                e.message ?: "",
            )
            Uni.hideLoading()
            Uni.showFailToast("网络异常，请稍后再试")
        }
    }
}

/**
 * The export runs only after the user confirms this dialog.
 */
private fun confirmExport(
    scope: CoroutineScope,
    bookId: MutableLongState,
    logger: Logger,
    billType: MutableState<String>,
    dateType: MutableState<String>,
    startDate: MutableState<String>,
    endDate: MutableState<String>,
    account: MutableState<String>,
    exportFileId: MutableLongState,
    ) {
    Uni.showModal(
        title = "提示",
        content = "确定导出账本流水账单吗？",
        showCancel = true,
        cancelText = "取消",
        confirmText = "确定",
    ) { r ->
        if (r.confirm) doExport(scope, bookId, logger, billType, dateType, startDate, endDate, account, exportFileId)
    }
}

private fun openExportRecord(
    navigateTo: (String, Map<String, Any>) -> Unit,
    bookId: MutableLongState,
) {
    navigateTo(
        "pages/book/manage/export/record/record",
        mapOf(
            "bookId" to bookId.longValue,
            "type" to "账本流水",
        ),
    )
}
