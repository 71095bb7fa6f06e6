/*
 * Pairs a filter type string with its chosen ClueBrandUi values; both fields are required.
 */
package cn.valrorio.discover.pages.discover.market.market.components.clue

data class ClueSelectedFilterUi(
    val type: String,
    val value: List<ClueBrandUi>,
)
