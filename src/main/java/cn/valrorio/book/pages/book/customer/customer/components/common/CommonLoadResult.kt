/*
 * Pairs a list of customer items with a condition; both default to an empty list and a fresh
 * condition.
 */
package cn.valrorio.book.pages.book.customer.customer.components.common

import cn.valrorio.book.pages.book.customer.customer.components.customer_item.CustomerListItem

data class CommonLoadResult(
    val list: List<CustomerListItem> = emptyList(),
    val condition: CommonCondition = CommonCondition()
)
