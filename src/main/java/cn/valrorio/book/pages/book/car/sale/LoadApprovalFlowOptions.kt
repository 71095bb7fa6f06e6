/*
 * Loads sale approval flow options for the book id currently held in state.
 */
package cn.valrorio.book.pages.book.car.sale

import androidx.compose.runtime.MutableState

suspend fun loadApprovalFlowOptions(
  bookId: MutableState<Long>,
): List<SaleApprovalFlowOption> = loadSaleApprovalFlows(bookId.value)
