/*
 * Suspend wrapper that hands a car index, a logger, the shared list state and a book id to
 * deleteItem.
 */
package cn.valrorio.book.pages.book.customer.create.components.apply_cars

import androidx.compose.runtime.MutableState
import cn.valrorio.core.utils.Logger

suspend fun deleteCarAt(index: Int, logger: Logger, list: MutableState<List<Map<String, Any>>>, bookId: Long) {
    // deleteItem takes the index as its last argument, after the logger, list and bookId.
    deleteItem(logger, list, bookId, index);
}
