/*
 * Posts the user id to user/logout and ignores any failure of that request.
 */
package cn.valrorio.common.services

import cn.valrorio.core.services.httpManager

internal suspend fun logoutRemote(userId: Long) {
  try {
    httpManager.post<Map<String, Any?>>("user/logout", mapOf("userId" to userId))
  } catch (_: Throwable) {
    // 请求失败时忽略
  }
}
