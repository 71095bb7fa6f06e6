package cn.valrorio.shop.pages.shop.car.stages

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.displayService
import cn.valrorio.shop.R

/**
 * 购车自测 - 分期界面
 *
 * 布局结构：
 * - 顶部购车价格（不在 item 中）
 * - 仅一个 LazyColumn
 * -   1) 首付金额（分期标签可点：打开分期期数弹窗；金额可点：打开首付金额弹窗）
 * -   2) 换购省（可选）
 * -   3) 代办费用（可选）
 * -   4) 渠道优惠（可选）
 * -   5) 贷款金额
 * -   6) 附加费用 按钮
 * -   7) 附加费 list（当 sidecosts 被选中时显示）
 * -   8) 底部：4 行摘要
 * - 两个弹窗：首付金额、分期期数
 */
@Composable
fun StagesBillScreen(
    vm: StagesBillViewModel = rememberStagesBillViewModel(),
    modifier: Modifier = Modifier
) {
    val vs by vm.vs.collectAsState()
    // A null bill renders nothing at all, the dialogs below included, since they sit after this
    // early return.
    val bill = vs.bill ?: return

    // The list takes weight(1f), so it fills the height left below the top price bar and needs a
    // bounded height from the parent.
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
                // Every fixed item uses a distinct string key; Compose rejects duplicate keys in
                // one LazyColumn, so a new row needs a new key.
                DownPaymentRow(
                    bill = bill,
                    onStageClick = { vm.showStageDialog(true) },
                    onFirstPayClick = { vm.showFirstPayDialog(true) }
                )
            }

            // 2) 换购省（可选）
            if (bill.hasFeature("exchange")) {
                // Optional rows are emitted only when the bill lists the feature, so their
                // positions shift while their keys stay stable.
                item("exchange") {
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
                // The amount is written through the generic "amount" field, while minus and plus
                // use dedicated view-model calls.
                LoanRowCompat(
                    bill = bill,
                    onAmountChange = { v -> vm.updateField("amount", v) },
                    onMinusClick = { vm.loanMinus() },
                    onPlusClick = { vm.loanPlus() }
                )
            }

            // 6) 附加费用 按钮
            item("sidecosts") {
                AdditionalFeeRow(
                    bill = bill,
                    onClick = { vm.toggleAdditionalFees() }
                )
            }

            // 7) 附加费 list（sidecosts 开启且非空时显示）
            if (bill.isSideCost && bill.sidecosts.isNotEmpty()) {
                // Rows carry no explicit key, so Compose keys them by position; the index passed
                // to the view model is the list position, not an id.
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
                // The four summary rows share one item so they scroll as a block, with a divider
                // between each pair and one under the last.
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
        // The dialog is hidden before the chosen stage is applied, so a recomposition caused by
        // selectStage no longer shows it.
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
        // Confirming only writes firstPay through updateField; this callback does not hide the
        // dialog, and isShowFirstPayDialog keeps it on screen while true.
        InputFirstPayDialog(
            vm = vm,
            onConfirm = { v -> vm.updateField("firstPay", v) }
        )
    }
}

@Composable
private fun DownPaymentRow(
    bill: StagesBill,
    onStageClick: () -> Unit,
    onFirstPayClick: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(50.dp)
                .padding(start = 15.dp, end = 15.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(
                modifier = Modifier.height(50.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "首付金额",
                    color = colorResource(R.color.color_000000),
                    fontSize = displayService.getFontSize(15f).sp
                )

                // 分期标签（"零成" 显示为 "零首付购车"）
                val stageInteraction = remember { MutableInteractionSource() }
                // The fixed 140dp by 40dp box gives the stage label a tap area wider than its
                // text, with no ripple because indication is null.
                Row(
                    modifier = Modifier
                        .width(140.dp)
                        .height(40.dp)
                        .clickable(interactionSource = stageInteraction, indication = null, onClick = onStageClick),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Only the shown label changes; bill.stages keeps "零成", so comparisons
                    // elsewhere still see the raw value.
                    val stageText = if (bill.stages == "零成") "零首付购车" else bill.stages
                    Text(
                        text = stageText,
                        color = colorResource(R.color.color_000000),
                        fontSize = displayService.getFontSize(15f).sp,
                        fontWeight = FontWeight.Bold
                    )
                    Icon(
                        "\uEAB5",
                        13f,
                        color = colorResource(R.color.color_606060),
                        modifier = Modifier.padding(start = 6.dp)
                    )
                }
            }

            // weight(1f) takes the remaining width, so End arrangement pins the amount box and
            // unit to the right edge.
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The interaction source is remembered so the same instance survives
                // recomposition.
                val firstPayInteraction = remember { MutableInteractionSource() }
                // 灰底盒（点开首付输入弹窗）
                Box(
                    modifier = Modifier
                        .width(100.dp)
                        .height(35.dp)
                        .clip(RoundedCornerShape(3.dp))
                        .background(colorResource(R.color.color_F0F0F0))
                        .clickable(interactionSource = firstPayInteraction, indication = null, onClick = onFirstPayClick)
                        .padding(start = 12.dp, end = 12.dp),
                    contentAlignment = Alignment.CenterEnd
                ) {
                    // firstPay is shown as stored, in units of 万元, and cut with an ellipsis when
                    // it overflows the 100dp box.
                    Text(
                        text = bill.firstPay,
                        color = colorResource(R.color.color_000000),
                        fontSize = displayService.getFontSize(15f).sp,
                        fontWeight = FontWeight.Bold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }

                Text(
                    text = "万元",
                    modifier = Modifier.padding(start = 8.dp),
                    color = colorResource(R.color.color_000000),
                    fontSize = displayService.getFontSize(15f).sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
        BottomDivider()
    }
}

/**
 * A 0.5dp full-width line drawn under a row or block.
 */
@Composable
private fun BottomDivider() {
    // 分割线 #E4E4E4 高度0.5dp,全宽,底部
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(0.5.dp)
            .background(colorResource(R.color.color_E4E4E4))
    )
}
