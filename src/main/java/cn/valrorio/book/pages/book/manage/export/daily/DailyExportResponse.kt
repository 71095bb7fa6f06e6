/*
 * Posts a daily export request, as its toMap body, to the Excel export endpoint and returns the
 * response map.
 */
package cn.valrorio.book.pages.book.manage.export.daily

import cn.valrorio.core.services.httpManager

suspend fun dailyExportResponse(request: DailyExportRequest): Map<String, Any> = httpManager.post(
        url = "daily/export/excel",
        data = request.toMap()
    )
