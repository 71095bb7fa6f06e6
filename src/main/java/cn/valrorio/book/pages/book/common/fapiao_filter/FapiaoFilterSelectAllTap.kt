/*
 * Builds a tap callback that runs onSelectAllTap on the shared filter and book states.
 */
package cn.valrorio.book.pages.book.common.fapiao_filter

import androidx.compose.runtime.MutableState

internal fun selectAllTapHandler(
    filters: MutableState<List<FapiaoFilterOption>>,
    books: MutableState<List<FapiaoFilterBookOption>>,
): () -> Unit = { onSelectAllTap(filters, books) }
