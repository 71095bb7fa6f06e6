/*
 * Uploads the file at the given uri through the OSS service, with the pdf, application/pdf and
 * report arguments, and returns its URL.
 */
package cn.valrorio.book.pages.book.car.claim_settlement

import cn.valrorio.common.services.OssService

internal suspend fun uploadPdfAndGetUrl(uri: String): String {
    val ossResult = OssService.getInstance().uploadFile(
        uri,
        "pdf",
        "application/pdf",
        "report",
    )
    // Trimming removes surrounding whitespace from the returned URL.
    return ossResult.url.trim()
}
