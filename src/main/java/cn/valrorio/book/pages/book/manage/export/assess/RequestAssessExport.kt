/*
 * Suspends while posting an AssessExportRequest's map to bill/export/assessExcel through
 * httpManager, typed Map<String, Any?>.
 */
package cn.valrorio.book.pages.book.manage.export.assess

import cn.valrorio.core.services.httpManager

internal suspend fun requestAssessExport(request: AssessExportRequest) =
    httpManager.post<Map<String, Any?>>("bill/export/assessExcel", request.toMap())
