/*
 * Pairs a prefix string with a value string, both defaulting to empty.
 */
package cn.valrorio.book.pages.book.common.search_filter2

internal data class DisplayValue(
  public val prefix: String = "",
  public val value: String = "",
)
