package cn.valrorio.book.pages.book.statistics.statistics.components.history.components

/**
 * @param type nbType ytType stockType startDate endDate startPrice endPrice allPerson payPerson receivePerson
 */
data class HistorySelectedTagItem(
    val type: String = "",
    val texts: List<String> = emptyList()
)
