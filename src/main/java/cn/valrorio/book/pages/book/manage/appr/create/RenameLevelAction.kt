/*
 * Wraps renameLevel as a no-argument click handler for the level at index.
 */
package cn.valrorio.book.pages.book.manage.appr.create

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class RenameLevelAction(
    private val index: Int,
    private val settingState: MutableState<CreateFlowSetting>,
    private val scope: CoroutineScope,
    private val isAddState: MutableState<Boolean>,
    private val isUpdatedState: MutableState<Boolean>,
    private val bookIdState: MutableLongState,
    private val flowChangedEvent: String,
    private val typeState: MutableIntState,
) : () -> Unit {
    /**
     * Arguments are passed by position, with the level index last rather than first as it is
     * stored. renameLevel also receives the coroutine scope, the add flag and the flow-changed
     * event name.
     */
    override fun invoke() {
        renameLevel(
            settingState,
            scope,
            isAddState,
            isUpdatedState,
            bookIdState,
            flowChangedEvent,
            typeState,
            index
        )
    }
}
