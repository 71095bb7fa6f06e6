/*
 * Carries one user's id, name and profit as a double, defaulting to zero and empty.
 */
package cn.valrorio.book.pages.book.car.profit_details

data class ProfitDetailInfo(val userId: Long = 0, val profit: Double = 0.0, val name: String = "")
