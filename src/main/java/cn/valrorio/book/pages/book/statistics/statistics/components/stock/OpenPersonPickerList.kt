/*
 * Calls the supplied loader once and returns its list. Any exception the loader throws propagates
 * to the caller.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.stock

import cn.valrorio.common.models.PersonFilterRef

suspend fun openPersonPickerList(
    loader: suspend () -> List<PersonFilterRef>,
): List<PersonFilterRef> = loader()
