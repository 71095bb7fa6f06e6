/*
 * Suspending entry point that records a page visit through visitPage.
 */
package cn.valrorio.book.pages.book.car.alarm

import androidx.compose.runtime.MutableIntState

internal suspend fun visitPageAction(pageVisitId: MutableIntState) { visitPage(pageVisitId) }
