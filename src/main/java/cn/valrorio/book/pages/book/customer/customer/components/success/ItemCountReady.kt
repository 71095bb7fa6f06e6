/*
 * True when the laid-out item count is positive and covers the data list: 12 rows for 10 items
 * passes, and 0 rows never does.
 */
package cn.valrorio.book.pages.book.customer.customer.components.success

import androidx.compose.runtime.MutableState

import cn.valrorio.book.pages.book.customer.customer.components.customer_item.CustomerListItem

internal fun isItemCountReady(totalItemsCount: Int, dataList: MutableState<List<CustomerListItem>>): Boolean =
    totalItemsCount > 0 && totalItemsCount >= successDataList(dataList).size
