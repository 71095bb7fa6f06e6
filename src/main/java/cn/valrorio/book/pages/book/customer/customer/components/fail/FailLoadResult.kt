/*
 * Pairs a list of customer list items with a FailCondition, defaulting to an empty list and a
 * default-built condition.
 */
package cn.valrorio.book.pages.book.customer.customer.components.fail

import cn.valrorio.book.pages.book.customer.customer.components.customer_item.CustomerListItem

internal data class FailLoadResult(
    val list: List<CustomerListItem> = emptyList(),
    val condition: FailCondition = FailCondition()
)
