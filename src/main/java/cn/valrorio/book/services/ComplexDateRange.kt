/*
 * Bundles three date range settings; stock defaults to calc false, while sold and daily default to
 * true.
 */
package cn.valrorio.book.services

data class ComplexDateRange(
    val stock: ComplexDateRangeItem = ComplexDateRangeItem(0, false),
    val sold: ComplexDateRangeItem = ComplexDateRangeItem(0, true),
    val daily: ComplexDateRangeItem = ComplexDateRangeItem(0, true)
)
