/*
 * Posts the send request map to book/fapiao/sendFapiao and suspends until httpManager returns a
 * map response.
 */
package cn.valrorio.book.pages.book.fapiao.details

import cn.valrorio.core.services.httpManager

suspend fun sendFapiaoResponse(request: Map<String, Any>) =
    httpManager.post<Map<String, Any?>>(url = "book/fapiao/sendFapiao", data = request)
