/*
 * Posts a fixed id to the tutorial endpoint and returns the nullable response map.
 */
package cn.valrorio.book.pages.book.contract.contract

import cn.valrorio.core.services.httpManager

internal suspend fun fetchTutorialResponse(): Map<String, Any?>? {
    return httpManager.post("app/get/tutorial", mapOf("id" to 26))
}
