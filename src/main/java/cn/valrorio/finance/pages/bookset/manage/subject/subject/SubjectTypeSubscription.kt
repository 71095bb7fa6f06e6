/*
 * Waits 200 ms, then runs the function returned by readLatestRefresh for the given state.
 */
package cn.valrorio.finance.pages.bookset.manage.subject.subject

import androidx.compose.runtime.State

import kotlinx.coroutines.delay

private suspend fun subjectTypeSubscription(latestRefresh: State<suspend () -> Unit>) {
    delay(200)
    readLatestRefresh(latestRefresh)()
}
