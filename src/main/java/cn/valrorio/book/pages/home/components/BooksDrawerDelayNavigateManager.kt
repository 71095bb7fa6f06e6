/*
 * Waits 200 ms, then navigates to the manager page with index 0.
 */
package cn.valrorio.book.pages.home.components

import kotlinx.coroutines.delay

internal suspend fun delayNavigateManager(onNavigate: (String, Map<String, Any>) -> Unit) {
    delay(200)
    onNavigate("pages/manager/manager", mapOf("index" to 0))
}
