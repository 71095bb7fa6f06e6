/*
 * Bundles the shared states needed to delete an item so that a coroutine can run the deletion with
 * one suspending call. Action forwards each held state and the logger to doDeleteItem, passing
 * titleState in as parentTitleState.
 */
package cn.valrorio.book.pages.book.common.custom

import androidx.compose.runtime.MutableState

import cn.valrorio.core.utils.Logger

/**
 * DeleteItemConfirm
 *
 * 删除点击后在协程中执行的删除逻辑。
 */
class DeleteItemConfirm(
    private val deleteItemState:  MutableState<CustomEditItem?>,
    private val bookState:        MutableState<CustomEditBook?>,
    private val typeState:        MutableState<String>,
    private val parentState:      MutableState<String>,
    private val titleState:       MutableState<String>,
    private val customItemsState: MutableState<List<CustomEditItem>>,
    private val sortListState:    MutableState<List<CustomEditItem>>,
    private val logger:           Logger
) {
    /**
     * This suspends, so it must be called from a coroutine or another suspend function, and it
     * returns when doDeleteItem returns.
     */
    suspend fun Action() {
        doDeleteItem(
            logger           = logger,
            deleteItemState  = deleteItemState,
            bookState        = bookState,
            typeState        = typeState,
            parentState      = parentState,
            parentTitleState = titleState,
            customItemsState = customItemsState,
            sortListState    = sortListState
        )
    }
}
