/*
 * Requests the "corp/getCorps" path through fetchMapValue, sending the user's id as the only
 * "userId" parameter.
 */
package cn.valrorio.user.pages.home

internal suspend fun corpResponse(userId: Long) = fetchMapValue("corp/getCorps", mapOf("userId" to userId))
