/*
 * Posts the cancel request map to book/fapiao/cancelFapiao and suspends until httpManager returns
 * a map response.
 */
package cn.valrorio.book.pages.book.fapiao.details

import cn.valrorio.core.services.httpManager

suspend fun cancelFapiaoResponse(request: Map<String, Any>) =
    httpManager.post<Map<String, Any?>>(url = "book/fapiao/cancelFapiao", data = request)
