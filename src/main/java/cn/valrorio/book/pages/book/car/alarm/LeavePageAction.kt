/*
 * Suspending entry point that records leaving the page through leavePage.
 */
package cn.valrorio.book.pages.book.car.alarm

import androidx.compose.runtime.MutableIntState

internal suspend fun leavePageAction(pageVisitId: MutableIntState) { leavePage(pageVisitId) }
