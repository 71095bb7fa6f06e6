/*
 * Renders one row of a lazy list. The row's index is mapped through items to an order value, and
 * that value keys a LevelSection and decides whether its work-mode control is editable.
 * LevelSection gets five callbacks built from the screen's shared mutable states. Each callback is
 * wrapped in composer.cache, so the same handler instance is reused until one of the values it
 * captures reports a change. The body sits inside a replace group that must open and close as a
 * pair.
 */
package cn.valrorio.book.pages.book.manage.appr.create

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.cache
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import kotlinx.coroutines.CoroutineScope

private class BookManageApprItemContent(
    private val items: List<Int>,
    private val redColor: Long,
    private val typeState: MutableIntState,
    private val settingState: MutableState<CreateFlowSetting>,
    private val contactsState: MutableState<List<LinkedHashMap<String, Any?>>>,
    private val isUpdatedState: MutableState<Boolean>,
    private val isAddState: MutableState<Boolean>,
    private val coroutineScope: CoroutineScope,
    private val bookIdState: MutableLongState,
    private val flowChangedEvent: String,
    private val pickerSubscriptions: MutableMap<String, String>,
    private val pageStateKey: String,
    private val listState: LazyListState,
    private val onNavigate: (Int, String) -> Unit
) : (LazyItemScope, Int, Composer, Int) -> Unit {

    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        var dirty = changed
        // The scope's bits are zero when the caller gave no change information for it; the
        // composer is then asked, and the answer is recorded as changed or unchanged.
        if (dirty and 0b110 == 0) {
            dirty = dirty or if (composer.changed(scope)) 0b100 else 0b010
        }
        // Same check for index, in its own bit field.
        if (dirty and 0b110000 == 0) {
            dirty = dirty or if (composer.changed(index)) 0b100000 else 0b010000
        }
        // Skip when neither the item scope nor the index changed.
        if (!composer.shouldExecute(dirty and 0b10010011 != 0b10010010, dirty and 1)) {
            // Returning here also skips the trace calls and the replace group, so both stay
            // balanced.
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) traceEventStart(802480018, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
        // Items holds order values, and the row works with the value rather than the position; an
        // index outside items throws.
        val order = items[index]
        composer.startReplaceGroup(-300918126)
        val currentSetting = settingState.value
        // && binds tighter than ||, so the control is locked only for order 1 with type 0 or 1.
        // Order 1 with type 1 gives false, order 1 with type 2 gives true, and order 3 gives true
        // for any type.
        val isWorkModeEditable = order != 1 || typeState.intValue != 0 && typeState.intValue != 1
        LevelSection(
            key = order,
            setting = currentSetting,
            isWorkModeEditable = isWorkModeEditable,
            redColor = redColor,
            onWorkModeClick = composer.cache(
                composer.changed(typeState) or composer.changed(settingState) or composer.changed(contactsState) or
                    composer.changed(isUpdatedState) or composer.changed(order)
            ) {
                // The keys are joined with the non-short-circuit or, so every changed call runs on
                // every composition and the composer's remembered slots keep the same order.
                ItemAction1(order, typeState, settingState, contactsState, isUpdatedState)
            },
            onTitleClick = composer.cache(
                composer.changed(settingState) or composer.changed(isAddState) or composer.changed(isUpdatedState) or
                    composer.changedInstance(coroutineScope) or composer.changed(bookIdState) or
                    composer.changed(flowChangedEvent) or composer.changed(typeState) or composer.changed(order)
            ) {
                // The coroutine scope is compared by instance through changedInstance, not by
                // equality.
                ItemAction2(order, settingState, coroutineScope, isAddState, isUpdatedState, bookIdState, flowChangedEvent, typeState)
            },
            onTypeSelect = composer.cache(
                composer.changed(bookIdState) or composer.changedInstance(pickerSubscriptions) or
                    composer.changed(contactsState) or composer.changed(pageStateKey) or composer.changed(isAddState) or
                    composer.changed(typeState) or composer.changed(settingState) or composer.changed(isUpdatedState) or
                    composer.changed(listState) or composer.changed(onNavigate) or composer.changed(order)
            ) {
                ItemHandler1(order, settingState, bookIdState, typeState, isUpdatedState, pickerSubscriptions, pageStateKey, contactsState, listState, isAddState, onNavigate)
            },
            onSpecifyToggle = composer.cache(
                composer.changed(settingState) or composer.changed(order) or composer.changed(isUpdatedState)
            ) {
                // Only three values are captured here, so this handler is rebuilt less often than
                // the picker handlers.
                ItemHandler2(order, settingState, isUpdatedState)
            },
            onAddUserClick = composer.cache(
                composer.changed(settingState) or composer.changed(order) or composer.changed(bookIdState) or
                    composer.changedInstance(pickerSubscriptions) or composer.changed(contactsState) or
                    composer.changed(pageStateKey) or composer.changed(isAddState) or composer.changed(typeState) or
                    composer.changed(isUpdatedState) or composer.changed(listState) or composer.changed(onNavigate)
            ) {
                // Captures the same eleven values as the type-select handler, with the keys listed
                // in a different order.
                ItemAction3(order, settingState, bookIdState, typeState, isUpdatedState, pickerSubscriptions, pageStateKey, contactsState, listState, isAddState, onNavigate)
            },
            composer = composer, changed = 3072
        )
        // Must pair with the startReplaceGroup above on every path that reaches it.
        composer.endReplaceGroup()
        if (isTraceInProgress()) traceEventEnd()
    }
}
