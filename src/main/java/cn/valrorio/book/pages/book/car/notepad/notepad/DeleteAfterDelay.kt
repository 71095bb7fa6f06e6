/*
 * Waits one second, then calls onBack; cancelling the coroutine during the delay skips it.
 */
package cn.valrorio.book.pages.book.car.notepad.notepad

import kotlinx.coroutines.delay

internal suspend fun deleteAfterDelay(onBack: () -> Unit) {
    delay(1000)
    onBack()
}
