/*
 * Holds string option lists for each filter category together with two paging flags, all
 * defaulting to empty or false.
 */
package cn.valrorio.book.pages.book.tips.components

/**
 * All fields are val, so changes go through copy.
 */
data class TipsCondition(
    val filter: List<String> = emptyList(),
    val positive: List<String> = emptyList(),
    val brand: List<String> = emptyList(),
    val location: List<String> = emptyList(),
    val carport: List<String> = emptyList(),
    val getcarPerson: List<String> = emptyList(),
    val salePerson: List<String> = emptyList(),
    val isLastPage: Boolean = false,
    val nomoreInDate: Boolean = false
)
