/*
 * Draws a stages bill from the view model's state: a fixed price bar on top, then one lazy list
 * holding the down payment, the optional exchange, agent and offer rows, the loan, the side-cost
 * button with its rows, and a summary. Each row only reads the bill and sends edits back through
 * the view model, which takes the field or flag to change as a string key. The new state then
 * comes back through vs and redraws the list. Two dialogs, one for the stage count and one for the
 * first payment, show when the state's flags are set.
 */
package cn.valrorio.shop.pages.shop.car.stages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.common.components.KeyboardCustom
import cn.valrorio.common.components.KeyboardCustomController
import cn.valrorio.common.components.KeyboardAwareScrollColumn
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.SelectSingle
import cn.valrorio.common.components.SelectSingleController
import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.common.services.carService
import cn.valrorio.common.services.shopService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import cn.valrorio.shop.R
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.components.SelectSingleOpenParams
import cn.valrorio.common.components.SelectSingleResult
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.core.services.httpManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import cn.valrorio.common.components.KeyboardCustomInputType
import cn.valrorio.common.components.KeyboardCustomOptions
import cn.valrorio.common.components.KeyboardCustomPanelType
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.getDisplayService
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.ui.res.painterResource
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.draw.clip
import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.displayService
import androidx.compose.foundation.layout.RowScope
import org.json.JSONObject
import kotlin.math.abs
import kotlin.math.floor
import java.util.Locale

@Composable
fun StagesBillScreen(
    vm: StagesBillViewModel = rememberStagesBillViewModel(),
    modifier: Modifier = Modifier
) {
    // Collected with by, so each new view state recomposes the whole screen and rebuilds the list
    // from the new bill.
    val vs by vm.vs.collectAsState()
    // While the state holds no bill the screen returns here and draws nothing, not even an open
    // dialog, because the dialogs sit below this return.
    val bill = vs.bill ?: return

    // The price bar keeps its own height and the list's weight(1f) takes the rest, so the bar
    // stays fixed while only the list scrolls.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_F0F0F0))
    ) {
        // 顶部购车金额（固定）
        TopPriceBar(bill = bill)

        // 仅一个 list：所有 item 只出现一次
        LazyColumn(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(1.dp)
        ) {
            // 1) 首付金额
            item("down_payment") {
                // The two taps only set the dialog flags; the dialogs themselves are drawn after
                // the list, from vs.isShowStageDialog and vs.isShowFirstPayDialog.
                DownPaymentRow(
                    bill = bill,
                    onStageClick = { vm.showStageDialog(true) },
                    onFirstPayClick = { vm.showFirstPayDialog(true) }
                )
            }

            // 2) 换购省（可选）
            if (bill.hasFeature("exchange")) {
                // Fixed string keys keep each row's state with it when an optional row appears or
                // goes away, so the keys must stay distinct within this list.
                item("exchange") {
                    // Flag and field keys pair up per row: isExchange with exchangeClearFee here,
                    // isAgent with agentFee and isOffer with offerCost below.
                    OptionalRowExchange(
                        bill = bill,
                        onFlagChange = { checked -> vm.updateFlag("isExchange", checked) },
                        onClearFeeChange = { v -> vm.updateField("exchangeClearFee", v) },
                        onMinusClick = { vm.exchangeMinus() },
                        onPlusClick = { vm.exchangePlus() }
                    )
                }
            }

            // 3) 代办费用（可选）
            if (bill.hasFeature("agent")) {
                item("agent") {
                    OptionalRowAgent(
                        bill = bill,
                        onFlagChange = { checked -> vm.updateFlag("isAgent", checked) },
                        onAgentFeeChange = { v -> vm.updateField("agentFee", v) },
                        onMinusClick = { vm.agentMinus() },
                        onPlusClick = { vm.agentPlus() }
                    )
                }
            }

            // 4) 渠道优惠（可选）
            if (bill.hasFeature("offer")) {
                item("offer") {
                    OptionalRowOffer(
                        bill = bill,
                        onFlagChange = { checked -> vm.updateFlag("isOffer", checked) },
                        onOfferCostChange = { v -> vm.updateField("offerCost", v) },
                        onMinusClick = { vm.offerMinus() },
                        onPlusClick = { vm.offerPlus() }
                    )
                }
            }

            // 5) 贷款金额
            item("loan") {
                // The loan row edits the field amount, but its minus and plus steps go through
                // loanMinus and loanPlus rather than updateField.
                LoanRowCompat(
                    bill = bill,
                    onAmountChange = { v -> vm.updateField("amount", v) },
                    onMinusClick = { vm.loanMinus() },
                    onPlusClick = { vm.loanPlus() }
                )
            }

            // 6) 附加费用 按钮
            item("sidecosts") {
                // The button only toggles. The side-cost rows below appear only when
                // bill.isSideCost is true and the list is not empty, so an empty list shows no
                // rows even when the toggle is on.
                AdditionalFeeRow(
                    bill = bill,
                    onClick = { vm.toggleAdditionalFees() }
                )
            }

            // 7) 附加费 list（sidecosts 开启且非空时显示）
            if (bill.isSideCost && bill.sidecosts.isNotEmpty()) {
                // These rows carry no key, so they are told apart by position. Each callback hands
                // its index back, and the view model picks the side cost at that index in
                // bill.sidecosts.
                itemsIndexed(bill.sidecosts) { index, item ->
                    SideCostRow(
                        item = item,
                        index = index,
                        onChange = { i, v -> vm.updateSidecostItem(i, v) },
                        onMinusClick = { i -> vm.sidecostAmountMinus(i) },
                        onPlusClick = { i -> vm.sidecostAmountPlus(i) }
                    )
                }
            }

            // 8) 摘要
            item("summary") {
                // Four summary rows in a fixed order, with a TopDivider between each pair and one
                // BottomDivider closing the block.
                Column(modifier = Modifier.fillMaxWidth()) {
                    SummaryRowTheTwo(bill = bill)
                    TopDivider()
                    SummaryRowSignTotal(bill = bill)
                    TopDivider()
                    SummaryRowUseTotal(bill = bill)
                    TopDivider()
                    SummaryRowTheOne(bill = bill)
                    BottomDivider()
                }
            }
        }
    }

    // 弹窗：分期期数
    if (vs.isShowStageDialog) {
        // Closes the dialog first, then hands the chosen stage from bill.stagesList to
        // selectStage.
        SelectStages(
            vm = vm,
            stages = bill.stagesList,
            onSelect = { selected ->
                vm.showStageDialog(false)
                vm.selectStage(selected)
            }
        )
    }

    // 弹窗：首付金额（通用弹窗）
    if (vs.isShowFirstPayDialog) {
        // A confirmed value is written to the field firstPay through the same updateField that the
        // rows use.
        InputFirstPayDialog(
            vm = vm,
            onConfirm = { v -> vm.updateField("firstPay", v) }
        )
    }
}

@Composable
private fun BottomDivider() {
    // A 0.5 dp full-width line in color_DCDCDC that ends the summary block.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(0.5.dp)
            .background(colorResource(R.color.color_DCDCDC))
    )
}

