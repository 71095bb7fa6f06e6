/*
 * Posts the given payload to the closed-account list endpoint and returns the response map.
 */
package cn.valrorio.book.pages.book.manage.close_acct.record

import cn.valrorio.core.services.httpManager

suspend fun fetchClosedAcctList(payload: Map<String, Any>): Map<String, Any> = httpManager.post(
    url = "v3/book/closed-acct/list",
    data = payload,
)
