/*
 * Suspends while refreshing the record document: it forwards the shared book id, info and doc
 * states unchanged to refreshDocFromCacheOrApi.
 */
package cn.valrorio.book.pages.book.manage.contacts.record.record

import androidx.compose.runtime.MutableState

import cn.valrorio.core.utils.Logger

internal suspend fun refreshRecordDocOnChange(
    logger: Logger,
    bookId: MutableState<Long>,
    info: MutableState<RecordInfoData>,
    doc: MutableState<RecordDocData>,
) {
    refreshDocFromCacheOrApi(logger, bookId, info, doc)
}
