/*
 * Carries the chosen filter, sort and category selections for an exits stock query, plus two
 * paging flags; each list starts empty except positive, which starts as defaultSortList.
 */
package cn.valrorio.book.pages.book.exits

data class ExitsStockCondition(
    val filter: List<String> = emptyList(),
    val positive: List<String> = defaultSortList,
    val brand: List<String> = emptyList(),
    val location: List<String> = emptyList(),
    val carport: List<String> = emptyList(),
    val getcarChannel: List<String> = emptyList(),
    val getcarPerson: List<String> = emptyList(),
    val salePerson: List<String> = emptyList(),
    val carLabel: List<String> = emptyList(),
    val loan: List<String> = emptyList(),

    val isLastPage: Boolean = false,
    val nomoreInDate: Boolean = false
)
