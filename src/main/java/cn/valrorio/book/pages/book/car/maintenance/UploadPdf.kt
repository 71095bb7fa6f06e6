/*
 * Suspend upload of the file at uri as a PDF through the OSS service, returning its URL with
 * whitespace trimmed.
 */
package cn.valrorio.book.pages.book.car.maintenance

import cn.valrorio.common.services.OssService
import kotlinx.coroutines.CoroutineScope

internal class UploadPdf(
    private val uri: String,
) : suspend (CoroutineScope) -> String {
    override suspend fun invoke(scope: CoroutineScope): String =
        OssService.getInstance().uploadFile(uri, "pdf", "application/pdf", "report").url.trim()
}
