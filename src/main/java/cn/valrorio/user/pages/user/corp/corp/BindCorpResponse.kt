/*
 * Posts a corp-binding request body to a path the caller chooses and returns whatever map
 * httpManager.post produces.
 */
package cn.valrorio.user.pages.user.corp.corp

import cn.valrorio.core.services.httpManager

// ==================== 绑定企业请求 ====================
internal suspend fun bindCorpResponse(path: String, request: Map<String, Any?>): Map<String, Any?> {
    return httpManager.post(path, request)
}
