/*
 * Posts the given map of Long values to the print endpoint and suspends for the response.
 */
package cn.valrorio.book.pages.book.fapiao.select

import cn.valrorio.core.services.httpManager

suspend fun printFapiao(data: Map<String, Long>): Map<String, Any> {
    return httpManager.post("book/fapiao/printFapiao", data)
}
