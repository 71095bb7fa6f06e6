/*
 * Fetches an integer for this user from the coin/getCoin path.
 */
package cn.valrorio.user.pages.home

internal suspend fun fetchCoinCount(userId: Long): Int {
    return fetchIntValue(
        path = "coin/getCoin",
        params = mapOf("userId" to userId),
    )
}
