/*
 * Draws one member_2 row of a lazy indexed list, built like the member_1 row but not as a sell-car
 * row. The member at the index and the shared page state decide the hint text, whether this row's
 * input is open (key "member_2_" plus the index), the auth hint and the role name. A remembered
 * ProfitMemberTwoAction becomes the click handler. All rows from one instance share its state and
 * keyboard controller.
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

// 成员列表项（member_2）
internal class ProfitItemTwo(
    private val items: List<ProfitMember>,
    private val stateDelegate: MutableState<Any>,
    private val keyboardController: KeyboardController
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "CN(it)214@10668L26:LazyDsl.kt#428nma")
        var dirty = changed
        // Scope bits become 4 or 2, and index bits 32 or 16, only when the caller left them at
        // zero.
        if ((changed and 6) == 0) {
            dirty = changed or (if (composer.changed(scope)) 4 else 2)
        }
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // On skip no composition work happens, and the replace group below is opened only once the
        // body runs.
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
        composer.startReplaceGroup(-133131562)
        sourceInformation(
            composer,
            "CN(index,item)*785@34933L30,775@34258L739:Profit.kt#kwj9tn"
        )
        val profit = item.profit
        val earnings = item.earnings
        // Partners are asked to enter a profit; everyone else is asked for a commission.
        val inputHint = if (isPartner(item)) "填写利润" else "填写提成"
        // For example, index 0 opens only for activeInputKey "member_2_0".
        val showInput = profitPageState(stateDelegate).activeInputKey == "member_2_$index"
        val showHint = isOverviewAuth(profitPageState(stateDelegate))
        val itemTypeName = itemTypeName(profitPageState(stateDelegate), item)
        // 点击回调按状态、键盘控制器和下标记忆
        sourceInformationMarkerStart(composer, -419915672, "CC(remember):Profit.kt#9igjgp")
        // The action is rebuilt when the state object changes, the keyboard controller instance
        // changes or the index changes; index bits of 16 alone leave it as it is.
        val invalid = composer.changed(stateDelegate) or
            composer.changedInstance(keyboardController) or
            ((((dirty and 0x70) xor 0x30) > 32 && composer.changed(index)) || (dirty and 0x30) == 32)
        var remembered = composer.rememberedValue()
        if (invalid || remembered === Composer.Empty) {
            remembered = ProfitMemberTwoAction(index, stateDelegate, keyboardController)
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
            inputHint = inputHint,
            isSellCar = false,
            showInput = showInput,
            showAuth = showHint,
            userRole = itemTypeName,
            onProfitClick = onClickActionm,
            composer,
            199680,
        )
        // Must pair with startReplaceGroup above on the only path that reaches it.
        composer.endReplaceGroup()
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
