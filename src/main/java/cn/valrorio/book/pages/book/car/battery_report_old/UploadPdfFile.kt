/*
 * Uploads the file at uri to OSS under report/, with a pdf suffix and the PDF content type.
 */
package cn.valrorio.book.pages.book.car.battery_report_old

import cn.valrorio.common.services.OssService
import cn.valrorio.common.services.UploadResult

internal suspend fun uploadPdfFile(uri: String): UploadResult {
  return OssService.getInstance().uploadFile(
    filePath = uri,
    suffix = "pdf",
    contentType = "application/pdf",
    subDir = "report/"
  )
}
