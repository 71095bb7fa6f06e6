/*
 * Holds one tab's filters, totals, rows and loading flags as an immutable value, so a change means
 * making a copy.
 */
package cn.valrorio.book.pages.book.uncleared.uncleared

/**
 * Only type and status have no default, startDate defaults to a placeholder pattern, and all five
 * flags start false.
 */
internal data class UnclearedTabState(
    val type: Int,
    val status: String,
    val item: String = "",
    val person: UnclearedContactChoice = UnclearedContactChoice(),
    val startDate: String = "----/--/--",
    val endDate: String = "",
    val summary: UnclearedSummary = UnclearedSummary(),
    val condition: UnclearedCondition = UnclearedCondition(),
    val list: List<UnclearedListItem> = emptyList(),
    val tempItems: List<String> = emptyList(),
    val loaded: Boolean = false,
    val loading: Boolean = false,
    val refreshing: Boolean = false,
    val loadingMore: Boolean = false,
    val noMore: Boolean = false
)
