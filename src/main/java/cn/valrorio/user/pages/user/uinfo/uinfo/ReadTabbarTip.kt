/*
 * Reads the flag under the given key, with false as both the storage default and the
 * asBooleanValue fallback.
 */
package cn.valrorio.user.pages.user.uinfo.uinfo

import cn.valrorio.user.pages.user.asBooleanValue
import cn.valrorio.common.utils.StorageUtil

suspend fun readTabbarTip(tabbarTipKey: String): Boolean {
    return StorageUtil.getInstance().get(tabbarTipKey, false).asBooleanValue(false)
}
