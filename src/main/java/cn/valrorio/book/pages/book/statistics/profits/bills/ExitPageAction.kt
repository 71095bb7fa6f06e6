/*
 * Builds a no-argument callback that runs exitPage with the captured filter scene key and latest
 * back handler.
 */
package cn.valrorio.book.pages.book.statistics.profits.bills

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

private fun ExitPageAction(
    filterSceneKey: MutableState<String>,
    latestOnBack: State<() -> Unit>
) = { exitPage(filterSceneKey = filterSceneKey, latestOnBack = latestOnBack) }
