package cn.valrorio.book.pages.book.tips.components

import cn.valrorio.common.services.getUserService

/**
 * Any failure reading the user setting falls back to big images, so the caller always gets a
 * value.
 */
internal suspend fun isBigPic(): Boolean {
    return try {
        getUserService().isBigImage()
    } catch (e: Throwable) {
        true
    }
}
