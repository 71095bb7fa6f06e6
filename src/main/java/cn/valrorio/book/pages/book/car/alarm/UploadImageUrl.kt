/*
 * Uploads one image by URI and returns its URL with surrounding whitespace trimmed.
 */
package cn.valrorio.book.pages.book.car.alarm

import cn.valrorio.common.services.OssService

internal suspend fun uploadImageUrl(uri: String): String = OssService.getInstance().uploadImage(uri).url.trim()
