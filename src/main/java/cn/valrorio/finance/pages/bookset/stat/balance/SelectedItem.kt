package cn.valrorio.finance.pages.bookset.stat.balance

/**
 * One chip of the selected-filter bar: the filter type and the subject picked for it.
 */
data class SelectedItem(
    val type: String,
    val value: SubjectOption
)
