/*
 * Stores a pair under a key built from the route key and active tab index, skipping blank route
 * keys.
 */
package cn.valrorio.book.pages.book.contract.contract

import androidx.compose.runtime.MutableIntState

internal suspend fun cachePageListPosition(
    pair: Pair<Int, Int>,
    routeKey: String,
    activeTabIndex: MutableIntState,
) {
    if (routeKey.isNotBlank()) {
        contractPageListPositionCache[contractListPositionKey(routeKey, activeTabIndex.intValue)] = pair
    }
}
