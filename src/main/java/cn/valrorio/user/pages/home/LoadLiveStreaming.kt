package cn.valrorio.user.pages.home

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

// Accounts and items are fetched in parallel on the IO dispatcher.
internal suspend fun CoroutineScope.loadLiveStreaming(accountPath: String, params: Map<String, Long>, userId: Long): Pair<List<Map<String, Any?>>, List<Map<String, Any?>>> {
    // Both requests start before either await, so the total wait is the slower one.
    val accounts = async(Dispatchers.IO) { loadLiveAccounts(accountPath, params) }
    val items = async(Dispatchers.IO) { loadLiveItems(userId) }

    // A failure in either request is rethrown here when it is awaited.
    return accounts.await() to items.await()
}
