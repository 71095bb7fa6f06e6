/*
 * Posts the given map to the send endpoint and suspends until the response map arrives.
 */
package cn.valrorio.book.pages.book.fapiao.select

import cn.valrorio.core.services.httpManager

suspend fun sendFapiao(data: Map<String, Any?>): Map<String, Any> {
    return httpManager.post("book/fapiao/sendFapiao", data)
}
