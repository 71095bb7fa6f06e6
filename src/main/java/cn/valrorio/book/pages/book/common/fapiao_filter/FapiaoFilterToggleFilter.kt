/*
 * Wraps toggleFilter on the shared filters state as a callback that takes the tapped index.
 */
package cn.valrorio.book.pages.book.common.fapiao_filter

import androidx.compose.runtime.MutableState

internal fun toggleFilterHandler(filters: MutableState<List<FapiaoFilterOption>>): (Int) -> Unit =
    {
        toggleFilter(filters, it)
    }
