/*
 * Pairs a tab's display name with its position index.
 */
package cn.valrorio.book.pages.book.customer.customer_tip

data class CustomerTipTab(val name: String, val index: Int)
