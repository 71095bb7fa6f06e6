/*
 * Suspending wrapper that forwards the logger and the book, custom list, current item and input
 * name states to the page's load-custom-items handler.
 */
package cn.valrorio.book.pages.book.car.loan_company

import androidx.compose.runtime.MutableState

import cn.valrorio.core.utils.Logger

/**
 * 生命周期回调中重新加载自定义贷款公司列表
 */
internal suspend fun loadCustomItemsObserver(
  logger: Logger,
  book: MutableState<LoanCompanyBookData>,
  customItems: MutableState<List<LoanCompanyItem>>,
  curItem: MutableState<String>,
  inputName: MutableState<String>
) {
  bookCarLoanCompanyLoanCompanyPageLoadCustomItems(logger, book, customItems, curItem, inputName)
}
