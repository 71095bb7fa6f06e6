/*
 * Uploads the given file as a PDF under report and returns its whitespace-trimmed URL.
 */
package cn.valrorio.book.pages.book.car.mileagerecord

import cn.valrorio.common.services.OssService

internal suspend fun uploadPdfFile(uri: String): String = OssService.getInstance().uploadFile(
    filePath = uri,
    suffix = "pdf",
    contentType = "application/pdf",
    subDir = "report"
).url.trim()
