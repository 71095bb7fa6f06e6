/*
 * Packages the save-tap action as an object that implements () -> Unit, so it can be passed
 * wherever a no-argument callback is expected. The constructor captures a coroutine scope, a
 * logger and the page's state holders. Each invoke passes all of them unchanged to
 * bookCommonCustomAddPageOnSaveTap.
 */
package cn.valrorio.book.pages.book.common.custom

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import cn.valrorio.core.utils.Logger

import kotlinx.coroutines.CoroutineScope

/**
 * The fields are only read in invoke. The MutableState fields are shared references to the page's
 * state, not copies of it.
 */
class OnSaveTapRef1(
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
     * Because only the holders are captured, state that changes after construction is still
     * current when invoke runs.
     */
    override fun invoke() {
        // The argument set matches OnSaveTapRef2 and OnSaveTapRef3, so given the same inputs the
        // three classes behave the same way.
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
