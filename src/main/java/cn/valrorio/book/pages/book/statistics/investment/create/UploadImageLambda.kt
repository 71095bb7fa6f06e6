/*
 * Uploads the image at the given URI and returns its URL with surrounding whitespace trimmed.
 */
package cn.valrorio.book.pages.book.statistics.investment.create

import cn.valrorio.common.services.OssService

internal suspend fun uploadImageLambda(uri: String): String {
    val result = OssService.getInstance().uploadImage(uri)
    return result.url.trim()
}
