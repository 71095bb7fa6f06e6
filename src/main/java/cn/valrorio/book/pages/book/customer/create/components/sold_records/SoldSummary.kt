/*
 * Cost, sale and profit totals for a customer's sold records, each zero by default.
 */
package cn.valrorio.book.pages.book.customer.create.components.sold_records

data class SoldSummary(val cost: Double = 0.0, val sale: Double = 0.0, val profit: Double = 0.0)
