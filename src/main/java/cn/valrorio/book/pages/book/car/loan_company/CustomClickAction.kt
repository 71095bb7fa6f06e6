/*
 * Wraps the page's custom handler as a no-argument callback, holding the book and custom list
 * states and a State that carries the latest navigate lambda.
 */
package cn.valrorio.book.pages.book.car.loan_company

import androidx.compose.runtime.MutableState

/**
 * 点击“自定义”时的回调
 */
internal class CustomClickAction constructor(
  private val book: MutableState<LoanCompanyBookData>,
  private val latestOnNavigate: androidx.compose.runtime.State<(String, Map<String, Any>) -> Unit>,
  private val customItems: MutableState<List<LoanCompanyItem>>
) : Function0<Unit> {
  override fun invoke() {
    bookCarLoanCompanyLoanCompanyPageOnCustomClick(book, latestOnNavigate, customItems)
  }
}
