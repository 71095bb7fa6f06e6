/*
 * Fetches an integer for this user from contract/get/contractCount, with bookId fixed at 0.
 */
package cn.valrorio.user.pages.home

internal suspend fun fetchContractCount(userId: Long): Int {
    return fetchIntValue(
        path = "contract/get/contractCount",
        params = mapOf("userId" to userId, "bookId" to 0L),
    )
}
