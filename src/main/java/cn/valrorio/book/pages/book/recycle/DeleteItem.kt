/*
 * Deletes one recycle entry by passing its recycleId and the shared list states to handleDelete.
 */
package cn.valrorio.book.pages.book.recycle

import androidx.compose.runtime.MutableState

internal suspend fun deleteItem(
    item: RecycleItemData,
    sourceRecycles: MutableState<List<RecycleItemData>>,
    selectVal: MutableState<String>,
    recycles: MutableState<List<RecycleItemData>>
) = handleDelete(sourceRecycles, selectVal, recycles, item.recycleId)
