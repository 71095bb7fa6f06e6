/*
 * Fetches a list of key-value maps for this user from corp/getCorps.
 */
package cn.valrorio.user.pages.home

internal suspend fun fetchCorpsList(userId: Long): List<Map<String, Any?>> {
    return fetchListValue(
        path = "corp/getCorps",
        params = mapOf("userId" to userId),
    )
}
