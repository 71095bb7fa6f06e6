/*
 * Turns the save-tap handler into an object that implements () -> Unit, so it can stand in for any
 * no-argument callback. It stores a coroutine scope, a logger and the page's state holders. invoke
 * passes every one of them unchanged to bookCommonCustomAddPageOnSaveTap.
 */
package cn.valrorio.book.pages.book.common.custom

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import cn.valrorio.core.utils.Logger

import kotlinx.coroutines.CoroutineScope

/**
 * All constructor values are private and read only by invoke. The MutableState instances are
 * shared with the page rather than copied.
 */
class OnSaveTapRef3(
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
     * Calling this repeatedly runs the delegate again each time with the same holders, whose
     * current values may differ between calls.
     */
    override fun invoke() {
        // The argument list matches OnSaveTapRef1 and OnSaveTapRef2 exactly, so a change to the
        // callee's signature affects all three.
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
