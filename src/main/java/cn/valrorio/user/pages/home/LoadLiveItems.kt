/*
 * Fetches "zhiboAuth/get/items" for the user and converts the result with liveItems;
 * loadLiveStreaming awaits it alongside the account load.
 */
package cn.valrorio.user.pages.home

internal suspend fun loadLiveItems(userId: Long) = fetchMapValue("zhiboAuth/get/items", mapOf("userId" to userId)).liveItems()
