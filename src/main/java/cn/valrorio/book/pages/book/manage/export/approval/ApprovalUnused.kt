/*
 * Posts an approval export request to the approval Excel export endpoint, sending the request as a
 * map built by toMap.
 */
package cn.valrorio.book.pages.book.manage.export.approval

import cn.valrorio.core.services.httpManager

suspend fun requestApprovalExport(request: ApprovalExportRequest) =
    httpManager.post<Map<String, Any?>>("bill/export/approvalExcel", request.toMap())

private fun Long.requestDownloadToken(): Map<String, Any?> {
    return post<Map<String, Any?>>(
        url = EXPORT_TOKEN_API,
        data = this,
        auth = "Token"
    )
}

