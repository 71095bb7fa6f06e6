/*
 * Draws each row of a second lazy indexed member list through the per-row invoke. It tracks
 * changes to the scope and index in dirty bits, and when the composer permits it returns through
 * skipToGroupEnd without drawing. A drawn row reads its ProfitMember from items, takes its active
 * flag from the key "member_3_" plus the index, and passes false as the sixth argument of
 * ProfitMemberRow. Taps go to a remembered MemberInputTap3Action, which calls the shared tap
 * handler with group 3.
 */
package cn.valrorio.book.pages.book.car.profit

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import cn.valrorio.common.components.KeyboardController

internal class ProfitMemberItem2(
    private val items: List<Any>,
    private val state: MutableState<ProfitUiState>,
    private val keyboardController: KeyboardController,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        itemScope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        var dirty: Int
        sourceInformation(composer, "CN(it)214@10668L26:LazyDsl.kt#428nma")
        // Example: changed 0, a new scope and the same index give dirty 4 or 16 = 20, and 20 and
        // 147 is 16, so the row is drawn.
        if (changed and 6 == 0) {
            dirty = changed or if (composer.changed(itemScope)) 4 else 2
        } else dirty = changed
        if (changed and 48 == 0)
            dirty = dirty or if (composer.changed(index)) 32 else 16
        if (composer.shouldExecute(dirty and 147 != 146, dirty and 1)) {
            if (isTraceInProgress()) traceEventStart(
                2039820996,
                dirty,
                -1,
                "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:214)"
            )
            // A cast failure or an out-of-range index throws here, before any group is opened.
            val item = items[index] as ProfitMember
            composer.startReplaceGroup(154679194)
            sourceInformation(composer, "CN(index,item)*801@35841L30,791@35201L704:Profit.kt#kwj9tn")
            val profit = item.profit
            val earnings = item.earnings
            // Index 4 gives "member_3_4". isActive holds only when the state's activeInputKey is
            // exactly that string, so a key that starts with "member_0_" never matches here.
            val activeInputKey = "member_3_" + index
            val isActive = bookCarProfitProfitPageState(state).activeInputKey == activeInputKey
            val isAuth = isOverviewAuth(bookCarProfitProfitPageState(state))
            val itemType = itemTypeName(bookCarProfitProfitPageState(state), item)
            // The stored action is reused while state, keyboardController and index stay the same.
            // A different keyboardController instance or state, or an index flagged 32, makes
            // shouldRecreate true.
            sourceInformationMarkerStart(composer, 1806124775, "CC(remember):Profit.kt#9igjgp")
            // Rebuild the tap handler when the state, keyboard controller or index changes.
            val shouldRecreate = composer.changed(state) or composer.changedInstance(keyboardController) or
                ((dirty and 112 xor 48) > 32 && composer.changed(index) || dirty and 48 == 32)
            var `it`: Any? = composer.rememberedValue()
            // On first composition rememberedValue returns Empty, which forces the action to be
            // created and stored.
            if (shouldRecreate || `it` === Composer.Companion.Empty) {
                `it` = MemberInputTap3Action(index, state, keyboardController)
                composer.updateRememberedValue(`it`)
            }
            val onInputTap = `it` as Function0<Unit>
            sourceInformationMarkerEnd(composer)
            ProfitMemberRow(
                item,
                profit,
                earnings,
                "%",
                "请填写",
                false,
                isActive,
                isAuth,
                itemType,
                onInputTap,
                composer,
                224256
            )
            // This closes the group opened by startReplaceGroup. The skipped branch opens no such
            // group.
            composer.endReplaceGroup()
            if (isTraceInProgress()) traceEventEnd()
        } else composer.skipToGroupEnd()
    }
}
