/*
 * Posts the user id to companyAuthBuy/getFree and returns httpManager's response map.
 */
package cn.valrorio.user.pages.user.corp.auth

import cn.valrorio.core.services.httpManager

internal suspend fun getFreeRequest(uid: Long): Map<String, Any> {
    return httpManager.post("companyAuthBuy/getFree", mapOf("userId" to uid))
}
