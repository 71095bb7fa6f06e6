/*
 * Holds the date-range state passed along a route; every field has a default value.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.complex.components

import cn.valrorio.book.services.ComplexDateRange

internal data class ComplexDateRouteState(
    val callbackId: String = "",
    val dateRange: ComplexDateRange = defaultDateRange,
    val valid: Boolean = true
)
