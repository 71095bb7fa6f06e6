/*
 * Posts a request map with only Long values to book/fapiao/printFapiao and suspends for a map
 * response.
 */
package cn.valrorio.book.pages.book.fapiao.details

import cn.valrorio.core.services.httpManager

suspend fun printFapiaoResponse(request: Map<String, Long>) =
    httpManager.post<Map<String, Any?>>(url = "book/fapiao/printFapiao", data = request)
