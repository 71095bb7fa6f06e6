/*
 * Suspends while it posts an investment export request in its map form, and returns the reply as a
 * string-keyed map.
 */
package cn.valrorio.book.pages.book.manage.export.investment

import cn.valrorio.core.services.httpManager

internal suspend fun requestInvestmentExport(request: InvestmentExportRequest) =
    httpManager.post<Map<String, Any?>>("accountBook/export/investmentExcel", request.toMap())
