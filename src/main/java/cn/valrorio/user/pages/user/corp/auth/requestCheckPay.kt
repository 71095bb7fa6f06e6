/*
 * Posts the user id and product id to companyAuthBuy/checkPay and returns the raw response map.
 */
package cn.valrorio.user.pages.user.corp.auth

import cn.valrorio.core.services.httpManager

internal suspend fun requestCheckPay(uid: Long, productId: String): Map<String, Any> {
    val body = mapOf("userId" to uid, "productId" to productId)
    return httpManager.post("companyAuthBuy/checkPay", body)
}
