/*
 * Route payload made of item name, callback id and book, each with a default.
 */
package cn.valrorio.book.pages.book.car.loan_company

internal data class LoanCompanyRouteState constructor(
  val item: String = "",
  val callbackId: String = "",
  val book: LoanCompanyBookData = LoanCompanyBookData(),
)
