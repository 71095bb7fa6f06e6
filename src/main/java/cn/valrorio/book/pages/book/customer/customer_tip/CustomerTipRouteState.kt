/*
 * Immutable values for the customer tip route; every field has a default, so the no-argument
 * constructor gives index 0, book id 0, null person and date fields, and valid true.
 */
package cn.valrorio.book.pages.book.customer.customer_tip

import cn.valrorio.book.pages.book.customer.customer.components.my.MyPersonInfo
import cn.valrorio.book.pages.book.customer.customer.components.success.SuccessPersonInfo

data class CustomerTipRouteState(
    val index: Int = 0,
    val bookId: Long = 0L,
    val followPerson: MyPersonInfo? = null,
    val salePersons: List<SuccessPersonInfo>? = null,
    val dateType: String? = null,
    val startDate: String? = null,
    val endDate: String? = null,
    val valid: Boolean = true
)
