package cn.valrorio.book.pages.book.manage.export.record

import cn.valrorio.core.services.httpManager

/**
 * 导出文件 token 生成接口。
 *
 * type 为 1 时走日报导出，其余走账单导出。
 */
internal suspend fun requestExportToken(item: ExportRecordItem): Map<String, Any> =
    httpManager.post(
        if (item.type == 1) "daily/generate/excel/token" else "bill/generate/excel/token",
        mapOf("id" to item.id),
    )
