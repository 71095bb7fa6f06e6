/*
 * Uploads one image through OssService and returns its URL with surrounding whitespace trimmed.
 */
package cn.valrorio.book.pages.book.customer.sold_records.cost

import cn.valrorio.common.services.OssService

internal suspend fun uploadChosenImage(uri: String): String {
    val result = OssService.getInstance().uploadImage(uri)
    return result.url.trim()
}
