/*
 * Fetches an integer for this user from the smsBuy/get/count path.
 */
package cn.valrorio.user.pages.home

internal suspend fun fetchSmsCount(userId: Long): Int {
    return fetchIntValue(
        path = "smsBuy/get/count",
        params = mapOf("userId" to userId),
    )
}
