/*
 * Reads the big-image setting from userService, returning the given fallback whenever that call
 * throws.
 */
package cn.valrorio.book.pages.home.components

import cn.valrorio.common.services.userService

internal suspend fun bigImageStatus(bigPicStatus: Boolean) = runCatching<Boolean> {
    userService.isBigImage()
}.getOrElse { bigPicStatus }
