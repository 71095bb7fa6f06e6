/*
 * Loads custom sale items for the given bill type, using the book id currently held in state.
 */
package cn.valrorio.book.pages.book.car.sale

import androidx.compose.runtime.MutableState

import cn.valrorio.book.services.BookCustomItem

suspend fun loadBillCustomItems(
  bookId: MutableState<Long>,
  billType: String,
): List<BookCustomItem> = loadSaleCustomItems(bookId.value, billType)
