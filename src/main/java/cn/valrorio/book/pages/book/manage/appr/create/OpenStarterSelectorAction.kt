/*
 * Wraps openStarterSelector as a no-argument click handler, forwarding every captured state, the
 * coroutine scope, the flow-changed event name and the navigation callback unchanged.
 */
package cn.valrorio.book.pages.book.manage.appr.create

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class OpenStarterSelectorAction(
    private val bookIdState: MutableLongState,
    private val settingState: MutableState<CreateFlowSetting>,
    private val typeState: MutableIntState,
    private val scope: CoroutineScope,
    private val isUpdatedState: MutableState<Boolean>,
    private val flowChangedEvent: String,
    private val pickerSubscriptions: MutableMap<String, String>,
    private val pageStateKey: String,
    private val contactsState: MutableState<List<CreateFlowPerson>>,
    private val listState: LazyListState,
    private val isAddState: MutableState<Boolean>,
    private val onNavigate: (String, Map<String, Any?>) -> Unit,
) : () -> Unit {
    /**
     * No level index is involved here, unlike the level actions. The argument order differs from
     * openPersonSelector, with settingState second and scope and flowChangedEvent included, so
     * keep it matched to openStarterSelector's parameters.
     */
    override fun invoke() {
        openStarterSelector(
            bookIdState,
            settingState,
            typeState,
            scope,
            isUpdatedState,
            flowChangedEvent,
            pickerSubscriptions,
            pageStateKey,
            contactsState,
            listState,
            isAddState,
            onNavigate
        )
    }
}
