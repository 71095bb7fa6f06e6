/*
 * Fetches the caller-chosen path with the given params, then reduces the result with
 * liveAccountList; loadLiveStreaming runs it in parallel with loadLiveItems.
 */
package cn.valrorio.user.pages.home

internal suspend fun loadLiveAccounts(accountPath: String, params: Map<String, Long>) =
    fetchMapValue(accountPath, params).liveAccountList()
