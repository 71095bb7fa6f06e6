/*
 * Bundles route state for the filter in read-only properties: a title, three current-item strings
 * with three item lists, a car type and four event strings, each with a default.
 */
package cn.valrorio.book.pages.book.common.search_filter2

internal data class SearchFilter2RouteState(
  public val title: String = "筛选",
  public val curItem: String = "",
  public val curItem2: String = "",
  public val curItem3: String = "",
  public val itemList: List<String> = emptyList(),
  public val itemList2: List<String> = emptyList(),
  public val itemList3: List<String> = emptyList(),
  public val carType: String = "私家车",
  public val event: String = "",
  public val event2: String = "",
  public val event3: String = "",
  public val brandEvent: String = "",
)
