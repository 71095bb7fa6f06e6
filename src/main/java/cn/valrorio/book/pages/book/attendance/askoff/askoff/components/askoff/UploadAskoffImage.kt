/*
 * Uploads the image at the given URI and returns its URL with surrounding whitespace trimmed.
 */
package cn.valrorio.book.pages.book.attendance.askoff.askoff.components.askoff

import cn.valrorio.common.services.OssService

internal suspend fun uploadAskoffImage(uri: String): String {
    return OssService.getInstance().uploadImage(uri).url.trim()
}
