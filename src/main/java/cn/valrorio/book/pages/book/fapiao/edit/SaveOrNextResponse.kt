/*
 * Sends the request map by POST to the uptFapiao path and returns the map reply.
 */
package cn.valrorio.book.pages.book.fapiao.edit

import cn.valrorio.core.services.httpManager

internal suspend fun saveOrNextResponse(request: Map<String, Any?>): Map<String, Any?> {
    return httpManager.post("book/fapiao/uptFapiao", request)
}
