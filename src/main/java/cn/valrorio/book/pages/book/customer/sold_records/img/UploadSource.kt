/*
 * Uploads a source via OssService and returns the trimmed URL.
 */
package cn.valrorio.book.pages.book.customer.sold_records.img

import cn.valrorio.common.services.OssService

internal suspend fun uploadSource(source: String): String {
    return OssService.getInstance().uploadImage(source).url.trim()
}
