/*
 * Posts a payload to a URL through httpManager and returns its nullable map reply.
 */
package cn.valrorio.user.pages.user.course.add

import cn.valrorio.core.services.httpManager

internal suspend fun submitPayload(
    url: String,
    payload: Map<String, Any?>
): Map<String, Any>? {
    return httpManager.post(url, payload)
}
