package cn.valrorio.book.pages.book.manage.export.record

import androidx.compose.runtime.MutableLongState

import cn.valrorio.core.services.httpManager

/**
 * 历史导出记录列表请求。
 */
internal suspend fun requestExportRecords(
    userId: Long,
    targetType: String,
    bookId: MutableLongState,
): Map<String, Any> = httpManager.post(
    "bill/get/export/records",
    mapOf(
        "userId" to userId,
        "bookId" to bookId.longValue,
        "type" to targetType,
    ),
)
