/*
 * Exposes a suspending post that hands url and body to httpManager.
 */
package cn.valrorio.core.utils

import cn.valrorio.core.services.httpManager

// 转发到 httpManager。
object HttpUtil {
    suspend fun post(
        url: String,
        body: Any?,
    ): Any? = httpManager.post(url, body)
}
