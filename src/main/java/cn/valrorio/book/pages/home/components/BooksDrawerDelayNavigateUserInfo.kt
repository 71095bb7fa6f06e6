/*
 * Waits 220 ms, then navigates to the user info page with no arguments.
 */
package cn.valrorio.book.pages.home.components

import kotlinx.coroutines.delay

internal suspend fun delayNavigateUserInfo(onNavigate: (String, Map<String, Any>) -> Unit) {
    delay(220)
    onNavigate("pages/user/uinfo/uinfo/uinfo", emptyMap())
}
