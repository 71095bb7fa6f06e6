/*
 * Reads the stored tabbar value for one user, under a key built from the user id, as a string.
 */
package cn.valrorio.user.pages.user.setting.tabbar

import cn.valrorio.common.utils.StorageUtil

suspend fun savedValue(userId: Long) =
    StorageUtil.getInstance().get("Tabbar-$userId", "").toString()
