/*
 * Pairs a list of customer items with a MyCondition. Both have defaults, so an empty result needs
 * no arguments.
 */
package cn.valrorio.book.pages.book.customer.customer.components.my

import cn.valrorio.book.pages.book.customer.customer.components.customer_item.CustomerListItem

internal data class MyLoadResult(
    val list: List<CustomerListItem> = emptyList(),
    val condition: MyCondition = MyCondition()
)
