/*
 * Suspending entry point for the save step of the custom-book add page, meant to be called from
 * inside a coroutine. It does no work of its own: every state holder and the current name go
 * straight to bookCommonCustomAddPageSaveItem.
 */
package cn.valrorio.book.pages.book.common.custom

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import cn.valrorio.core.utils.Logger

/**
 * The holders are passed as MutableState rather than plain values, so any writes the callee makes
 * are seen by whoever owns them.
 */
suspend fun onSaveTapCoroutine(
    currentName: String,
    logger: Logger,
    typeDelegate: MutableState<String>,
    isAddDelegate: MutableState<Boolean>,
    bookDelegate: MutableState<CustomBookData>,
    itemDelegate: MutableState<CustomFormItem>,
    itemStatusDelegate: MutableState<String>,
    parentDelegate: MutableState<String>,
    eventDelegate: MutableState<String>,
    latestOnBackDelegate: State<() -> Unit>
) {
    // latestOnBackDelegate is a State, so the callee reads whichever back callback it holds when
    // it reads it, not one fixed when this call began.
    bookCommonCustomAddPageSaveItem(
        logger = logger,
        typeDelegate = typeDelegate,
        isAddDelegate = isAddDelegate,
        bookDelegate = bookDelegate,
        itemDelegate = itemDelegate,
        itemStatusDelegate = itemStatusDelegate,
        parentDelegate = parentDelegate,
        eventDelegate = eventDelegate,
        latestOnBackDelegate = latestOnBackDelegate,
        currentName = currentName
    )
}
