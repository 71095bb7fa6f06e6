package cn.valrorio.common.services

import cn.valrorio.core.services.httpManager

private suspend fun logoutRemote(userId: Long) {
  // Logout is best effort: any failure, including cancellation, is swallowed here.
  try {
    httpManager.post("user/logout", mapOf("userId" to userId))
  } catch (_: Throwable) {
    // 请求失败时忽略
  }
}
