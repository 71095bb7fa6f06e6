/*
 * Posts the owner's user id to the omits endpoint and returns the reply as a loosely typed map.
 */
package cn.valrorio.shop.pages.shop.prize.detail

import cn.valrorio.core.services.httpManager

internal suspend fun fetchOmits(ownerUserId: Int) =
    httpManager.post<Map<String, Any?>>("smsBuy/get/omits", mapOf("userId" to ownerUserId))
