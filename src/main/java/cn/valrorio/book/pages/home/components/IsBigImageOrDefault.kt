/*
 * Reads userService's big-image setting, returning defaultValue if the call throws.
 */
package cn.valrorio.book.pages.home.components

import cn.valrorio.common.services.userService

internal suspend fun isBigImageOrDefault(defaultValue: Boolean): Boolean {
    return runCatching { userService.isBigImage() }.getOrElse { defaultValue }
}
