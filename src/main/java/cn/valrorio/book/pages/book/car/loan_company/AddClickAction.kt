/*
 * Holds the scope, logger and page states so the add handler can be passed around as a plain
 * no-argument callback.
 */
package cn.valrorio.book.pages.book.car.loan_company

import androidx.compose.runtime.MutableState

import cn.valrorio.core.utils.Logger

import kotlinx.coroutines.CoroutineScope

/**
 * 点击“添加”时的回调
 */
internal class AddClickAction constructor(
  private val scope: CoroutineScope,
  private val logger: Logger,
  private val book: MutableState<LoanCompanyBookData>,
  private val customItems: MutableState<List<LoanCompanyItem>>,
  private val curItem: MutableState<String>,
  private val inputName: MutableState<String>
) : Function0<Unit> {
  override fun invoke() {
    // Each call passes the same captured state holders, not snapshots of their values.
    bookCarLoanCompanyLoanCompanyPageOnAddClick(scope, logger, book, customItems, curItem, inputName)
  }
}
