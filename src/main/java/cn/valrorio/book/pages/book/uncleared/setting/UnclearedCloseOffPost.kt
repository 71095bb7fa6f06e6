/*
 * Posts the given payload to the uncleared close-off endpoint through the shared HTTP client and
 * returns the response map.
 */
package cn.valrorio.book.pages.book.uncleared.setting

import cn.valrorio.core.services.httpManager

internal suspend fun postCloseOff(payload: Map<String, Any?>): Map<String, Any> = httpManager.post(
    "book/uncleared/closeOff?",
    payload
)
