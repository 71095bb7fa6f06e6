/*
 * Draws one member_1 row of a lazy indexed list. It reads the member at the index and takes the
 * open input, the auth hint and the role name from the shared page state. It then passes these,
 * with a remembered click action, to ProfitMemberRow as a sell-car row in 元 with a cost hint.
 * Every row built from one instance shares the same state and keyboard controller.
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

// 成员列表项（member_1）
internal class ProfitItemOne(
    private val items: List<ProfitMember>,
    private val stateDelegate: MutableState<Any>,
    private val keyboardController: KeyboardController
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "CN(it)214@10668L26:LazyDsl.kt#428nma")
        // Change bits the caller left unknown are filled in here: scope gets 4 if changed, else 2,
        // and index gets 32 if changed, else 16.
        var dirty = changed
        if ((changed and 6) == 0) {
            dirty = changed or (if (composer.changed(scope)) 4 else 2)
        }
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // Skipping returns before startReplaceGroup, so no group is left open.
        if (!composer.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                2039820996,
                dirty,
                -1,
                "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:214)"
            )
        }
        val item = items[index]
        composer.startReplaceGroup(-1139813894)
        sourceInformation(
            composer,
            "CN(index,item)*738@31942L30,728@31302L704:Profit.kt#kwj9tn"
        )
        // 首先定义所有需要在Composable外部调用的变量
        val profit = item.profit
        val earnings = item.earnings
        // The input opens only when the active key names this list and this index. For example,
        // index 3 needs "member_1_3", and "member_2_3" does not match.
        val showInput = profitPageState(stateDelegate).activeInputKey == "member_1_$index"
        val showHint = isOverviewAuth(profitPageState(stateDelegate))
        val itemTypeName = itemTypeName(profitPageState(stateDelegate), item)
        // 点击回调按状态、键盘控制器和下标记忆
        sourceInformationMarkerStart(composer, -868032377, "CC(remember):Profit.kt#9igjgp")
        // Index bits of 32 force a new action and 16 do not; any other value falls back to asking
        // the composer.
        val invalid = composer.changed(stateDelegate) or
            composer.changedInstance(keyboardController) or
            ((((dirty and 0x70) xor 0x30) > 32 && composer.changed(index)) || (dirty and 0x30) == 32)
        var remembered = composer.rememberedValue()
        // Otherwise the same action instance is passed to the row across recompositions.
        if (invalid || remembered === Composer.Empty) {
            remembered = ProfitMemberOneAction(index, stateDelegate, keyboardController)
            composer.updateRememberedValue(remembered)
        }
        @Suppress("UNCHECKED_CAST")
        val onClickActionm = remembered as () -> Unit
        sourceInformationMarkerEnd(composer)

        ProfitMemberRow(
            member = item,
            profit = profit,
            earnings = earnings,
            unit = "元",
            inputHint = "投入成本",
            isSellCar = true,
            showInput = showInput,
            showAuth = showHint,
            userRole = itemTypeName,
            onProfitClick = onClickActionm,
            composer,
            224256,
        )
        // Closes the group opened at startReplaceGroup; the trace start and end are guarded by the
        // same isTraceInProgress check.
        composer.endReplaceGroup()
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
