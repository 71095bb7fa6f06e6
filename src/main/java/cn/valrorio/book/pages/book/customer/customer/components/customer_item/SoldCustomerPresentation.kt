/*
 * Private to this file, this data class groups what a sold-customer item shows: the customer, a
 * sell flag, preformatted texts, a car image URL, integer color ids for cost, sale and profit, and
 * a nullable corner id.
 */
package cn.valrorio.book.pages.book.customer.customer.components.customer_item

private data class SoldCustomerPresentation(
    val customer: CustomerIdentity,
    val sell: Boolean,
    val saleDaysText: String,
    val saleDateText: String,
    val car: CustomerBillInfo,
    val carSystemText: String,
    val carImageUrl: String,
    val carCornerResId: Int?,
    val followPersonPortrait: String,
    val followPersonName: String,
    val lastFollowTimeText: String,
    val costText: String,
    val saleText: String,
    val profitText: String,
    val costColorResId: Int,
    val saleColorResId: Int,
    val profitColorResId: Int,
    val hasApproval: Boolean,
)
