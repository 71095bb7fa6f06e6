/*
 * A suspending entry point that passes the list, event and back-callback states unchanged to save.
 */
package cn.valrorio.book.pages.book.common.muti_selector

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal suspend fun saveSelection(
    list: MutableState<List<MutiSelectorItem>>,
    event: MutableState<String>,
    latestOnBack: State<() -> Unit>,
) = save(list, event, latestOnBack)
