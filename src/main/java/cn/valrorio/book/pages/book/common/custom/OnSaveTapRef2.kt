/*
 * Wraps the save-tap action in a reusable object that implements () -> Unit, with the coroutine
 * scope, logger and page state holders fixed at construction. Calling it sends them all,
 * unchanged, to bookCommonCustomAddPageOnSaveTap.
 */
package cn.valrorio.book.pages.book.common.custom

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import cn.valrorio.core.utils.Logger

import kotlinx.coroutines.CoroutineScope

/**
 * Each field is a shared reference held for the life of this object and is read only when invoke
 * runs.
 */
class OnSaveTapRef2(
    private val scope: CoroutineScope,
    private val itemDelegate: MutableState<CustomFormItem>,
    private val isAddDelegate: MutableState<Boolean>,
    private val typeDelegate: MutableState<String>,
    private val logger: Logger,
    private val bookDelegate: MutableState<CustomBookData>,
    private val itemStatusDelegate: MutableState<String>,
    private val parentDelegate: MutableState<String>,
    private val eventDelegate: MutableState<String>,
    private val latestOnBackDelegate: State<() -> Unit>
) : () -> Unit {
    /**
     * The holders themselves are captured, not their contents, so edits made after construction
     * are still seen when the tap fires.
     */
    override fun invoke() {
        // This is the same call as in OnSaveTapRef1 and OnSaveTapRef3, with identical named
        // arguments.
        bookCommonCustomAddPageOnSaveTap(
            scope = scope,
            itemDelegate = itemDelegate,
            isAddDelegate = isAddDelegate,
            typeDelegate = typeDelegate,
            logger = logger,
            bookDelegate = bookDelegate,
            itemStatusDelegate = itemStatusDelegate,
            parentDelegate = parentDelegate,
            eventDelegate = eventDelegate,
            latestOnBackDelegate = latestOnBackDelegate
        )
    }
}
