/*
 * Bundles a list of customer items with a condition, defaulting to an empty list and a new
 * condition.
 */
package cn.valrorio.book.pages.book.customer.customer.components.success

import cn.valrorio.book.pages.book.customer.customer.components.customer_item.CustomerListItem

internal data class SuccessLoadResult(
    val list: List<CustomerListItem> = emptyList(),
    val condition: SuccessCondition = SuccessCondition()
)
