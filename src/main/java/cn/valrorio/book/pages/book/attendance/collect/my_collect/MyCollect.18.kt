package cn.valrorio.book.pages.book.attendance.collect.my_collect

import androidx.compose.runtime.MutableState

// State setters used by the page's event callbacks.

private fun setStringState(state: MutableState<String>, s: String) {
    // Writing value makes Compose recompose every composable that reads this state.
    state.value = s
}

private fun setItemState(state: MutableState<StatisticsListItem>, item: StatisticsListItem) {
    state.value = item
}

private fun setFilterState(state: MutableState<String>, s: String) {
    state.value = s
}
