/*
 * Hands the text typed into a modal prompt to the page's confirm handler, together with the book,
 * custom list, current item and input name states.
 */
package cn.valrorio.book.pages.book.car.loan_company

import androidx.compose.runtime.MutableState

import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.core.utils.Logger

/**
 * 将输入框的内容交给确认处理
 */
internal suspend fun confirmPromptResult(
  result: UniShowModalResult,
  logger: Logger,
  book: MutableState<LoanCompanyBookData>,
  customItems: MutableState<List<LoanCompanyItem>>,
  curItem: MutableState<String>,
  inputName: MutableState<String>
) {
  // Only the result's content is used; other modal result fields are ignored here.
  bookCarLoanCompanyLoanCompanyPageOnPromptConfirm(
    logger,
    book,
    customItems,
    curItem,
    inputName,
    result.content
  )
}
