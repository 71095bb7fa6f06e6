/*
 * Sends the caller's request body to the investment checkItem endpoint and returns the response
 * map.
 */
package cn.valrorio.book.pages.book.statistics.investment.investment

import cn.valrorio.core.services.httpManager

internal suspend fun investmentCheckItemResponse(body: Map<String, Any?>): Map<String, Any?> =
    httpManager.post("accountBook/investment/checkItem", body)
