/*
 * Requests "financeBuy/getFinances" through fetchMapValue, with the user's id as the only
 * parameter.
 */
package cn.valrorio.user.pages.home

internal suspend fun financeResponse(userId: Long) = fetchMapValue("financeBuy/getFinances", mapOf("userId" to userId))
