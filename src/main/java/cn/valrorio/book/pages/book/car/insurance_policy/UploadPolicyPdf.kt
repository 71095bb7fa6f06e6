/*
 * Uploads a local file by URI as a PDF through the shared OssService instance.
 */
package cn.valrorio.book.pages.book.car.insurance_policy

import cn.valrorio.common.services.OssService
import cn.valrorio.common.services.UploadResult

/**
 * The extension, MIME type and final argument are fixed, so any URI given is uploaded with the PDF
 * settings.
 */
internal suspend fun uploadPolicyPdf(uri: String): UploadResult =
    OssService.getInstance().uploadFile(
        uri,
        "pdf",
        "application/pdf",
        "report"
    )
