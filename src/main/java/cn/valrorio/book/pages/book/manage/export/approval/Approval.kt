package cn.valrorio.book.pages.book.manage.export.approval

import cn.valrorio.core.services.httpManager

/**
 * Sends only the file id; the response shape is left to the caller.
 */
suspend fun requestDownloadToken(fileId: Long) =
    httpManager.post(
        "bill/generate/excel/token",
        mapOf(
            "id" to fileId
        )
    )

/**
 * Posts the request's map form, so renaming a property changes nothing sent.
 */
suspend fun requestApprovalExport(request: ApprovalExportRequest) =
    httpManager.post("bill/export/approvalExcel", request.toMap())
