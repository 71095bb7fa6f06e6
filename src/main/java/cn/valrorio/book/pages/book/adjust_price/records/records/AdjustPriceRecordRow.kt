/*
 * Module-internal row that pairs an untyped key-value map with a list of Long ids, both empty by
 * default.
 */
package cn.valrorio.book.pages.book.adjust_price.records.records

internal data class AdjustPriceRecordRow(
  val raw: Map<String, Any?> = emptyMap(),
  val ids: List<Long> = emptyList(),
)
