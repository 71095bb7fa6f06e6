/*
 * Renders a tappable row that shows a bill's profit-allocation status and, when the bill's profit
 * setting allows it, the remaining unallocated profit. ProfitStatus keeps the displayed status in
 * local state seeded from the bill and flips it between the two constants on each tap. For a new
 * bill it only reports the form as modified; for an existing bill it saves in a coroutine and
 * rolls back if the save fails. ProfitStatusContent draws the row, and the private helpers
 * normalize the status text, build ProfitStatusData, and format and color the remaining profit.
 */
package cn.valrorio.book.pages.book.car.create.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.book.services.BillService
import cn.valrorio.common.components.Icon
import cn.valrorio.common.models.BillDetail
import cn.valrorio.common.models.ProfitStatusData
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.launch
import java.text.DecimalFormat

/**
 * These are the only two values the toggle writes; a blank or whitespace-only profit from the bill
 * is shown as PROFIT_UNALLOCATED.
 */
private const val PROFIT_ALLOCATED = "利润已分"
private const val PROFIT_UNALLOCATED = "利润未分"

/**
 * Defaults are evaluated in order, so detail and the permission flags come from the given service,
 * and isCreateBill follows from detail: a billId of 0 or below counts as a new bill.
 */
@Composable
fun ProfitStatus(
    service: BillService = BillService.instance,
    modifier: Modifier = Modifier,
    detail: BillDetail = service.bill,
    canModifyBasicInfo: Boolean = service.canModifyBasicInfo(),
    canModifyInfo: Boolean = service.canModifyInfo(),
    overviewAuth: Boolean = service.overviewAuth(),
    isCreateBill: Boolean = detail.billId <= 0L,
    onProfitChange: (String) -> Unit = { value -> service.bill.profit = value },
    onModified: () -> Unit = {},
    onPersistProfit: suspend (String) -> Boolean = { service.switchProfit() },
    onPermissionDenied: () -> Unit = { service.showReadonlyTip() }
) {
    // The coroutine reads these delegates after it suspends, so it calls the callbacks from the
    // latest recomposition rather than those captured at tap time.
    val currentOnProfitChange by rememberUpdatedState(onProfitChange)
    val currentOnModified by rememberUpdatedState(onModified)
    val currentOnPersistProfit by rememberUpdatedState(onPersistProfit)
    val currentOnPermissionDenied by rememberUpdatedState(onPermissionDenied)
    val scope = rememberCoroutineScope()
    // Lacking any one of the three permissions makes the row read-only; a tap then only calls
    // onPermissionDenied and changes nothing.
    val readonly = !canModifyBasicInfo || !canModifyInfo || !overviewAuth
    val bill = detail
    // Local state lets the tapped value show at once, before the bill is read again; keying on
    // bill.profit resets it when the bill's profit changes from elsewhere.
    val currentProfit = remember(bill.profit) { mutableStateOf(normalizeProfitStatus(bill.profit)) }
    LaunchedEffect(bill.profit) {
        currentProfit.value = normalizeProfitStatus(bill.profit)
    }
    // The status text comes from the local state, while showProfit and remainProfit come straight
    // from the bill.
    val profitStatus = getProfitStatusData(bill = bill, profit = currentProfit.value)
    val toggleProfit: () -> Unit = {
        if (readonly) {
            currentOnPermissionDenied()
        } else {
            // The previous value is kept for rollback. Any value other than PROFIT_ALLOCATED flips
            // to PROFIT_ALLOCATED, so "利润未分" becomes "利润已分" and back again.
            val previousProfit = currentProfit.value
            val nextProfit = if (currentProfit.value == PROFIT_ALLOCATED) {
                PROFIT_UNALLOCATED
            } else {
                PROFIT_ALLOCATED
            }
            // The update is optimistic: the row and the bill change before any save result is
            // known.
            currentProfit.value = nextProfit
            currentOnProfitChange(nextProfit)
            // No save call is made for a new bill; only onModified runs.
            if (isCreateBill) {
                currentOnModified()
            } else {
                // The success toast shows only after onPersistProfit reports success; a failed
                // save rolls the displayed state back to the previous profit and says so.
                // Launched in the composition scope, so the save is cancelled if this composable
                // leaves the composition before it finishes.
                scope.launch {
                    // nextProfit is passed to onPersistProfit, although the default ignores the
                    // argument and calls service.switchProfit().
                    if (currentOnPersistProfit(nextProfit)) {
                        Uni.showSuccessToast("切换成功")
                    } else {
                        // The rollback restores both the local state and, through onProfitChange,
                        // the bill's value.
                        currentProfit.value = previousProfit
                        currentOnProfitChange(previousProfit)
                        Uni.showFailToast("切换失败")
                    }
                }
            }
        }
    }

    ProfitStatusContent(modifier = modifier, data = profitStatus, onClick = toggleProfit)
}

/**
 * This is stateless: it draws only from data and reports taps through onClick, which does the
 * toggling.
 */
@Composable
private fun ProfitStatusContent(
    modifier: Modifier,
    data: ProfitStatusData,
    onClick: () -> Unit
) {
    // The source is shared with clickable, whose indication is null, so there is no ripple and the
    // pressed background is the only tap feedback.
    val interactionSource = remember { MutableInteractionSource() }
    // Press状态感知，提供即时视觉反馈
    val isPressed = interactionSource.collectIsPressedWithQuickTapAsState()

    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(colorResource(id = R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The minimum height is scaled through displayService.getFontSize, so the tap area grows
        // with the font size; the inner Row repeats the same minimum.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = Dp(displayService.getFontSize(41f)))
                // 按下时使用按压背景色，否则为白色
                .background(
                    color = colorResource(
                        id = if (isPressed.value) R.color.color_pressed else R.color.color_FFFFFF
                    )
                )
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    onClick = onClick
                ),
            contentAlignment = Alignment.TopStart
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = Dp(displayService.getFontSize(41f)))
                    .padding(start = Dp(15f), end = Dp(15f)),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "利润分配状态",
                    color = colorResource(id = R.color.color_000000),
                    fontSize = displayService.getFontSize(14f).sp,
                    fontWeight = FontWeight.Normal,
                    style = createFormCompactTextStyle
                )
                // The weighted Spacer pushes the status value and icon to the end of the row.
                Spacer(modifier = Modifier.weight(1f))
                Row(
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // An unallocated status uses color_C40000, the same resource used for a
                    // positive remaining profit; any other text uses color_000000.
                    Text(
                        text = data.profit,
                        color = colorResource(
                            id = if (data.profit == PROFIT_UNALLOCATED) R.color.color_C40000 else R.color.color_000000
                        ),
                        fontSize = displayService.getFontSize(15f).sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = createFormCompactTextStyle
                    )
                    Icon(symbol = "\uEAB5", iconSize = 14f, iconColor = colorResource(R.color.color_8B8B8B), modifier = Modifier.padding(start = Dp(6f)))
                }
            }

            // This Column is aligned to the center of the whole Box, so it is drawn over the label
            // row rather than below it.
            if (data.showProfit) {
                Column(
                    modifier = Modifier.align(Alignment.Center),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        text = formatRemainProfit(data.remainProfit),
                        color = colorResource(id = remainProfitColorRes(data.remainProfit)),
                        fontSize = displayService.getFontSize(14f).sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = createFormCompactTextStyle,
                    )
                    Text(
                        text = "剩余未分配利润(元)",
                        modifier = Modifier.padding(top = Dp(0f)),
                        color = colorResource(id = R.color.color_A9A9A9),
                        fontSize = displayService.getFontSize(10f).sp,
                        style = createFormCompactTextStyle
                    )
                }
            }
        }

        // 底部分隔线
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = Dp(15f), end = Dp(15f)),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(Dp(0.5f))
                    .background(colorResource(id = R.color.color_F0F0F0))
            )
        }
    }
}

/**
 * profit defaults to the normalized bill value; ProfitStatus passes its local state instead, so
 * the text reflects the latest tap.
 */
private fun getProfitStatusData(bill: BillDetail, profit: String = normalizeProfitStatus(bill.profit)): ProfitStatusData {
    return ProfitStatusData(
        profit = profit,
        showProfit = bill.profitSetting.showProfit,
        remainProfit = bill.remainProfit
    )
}

private fun normalizeProfitStatus(profit: String): String {
    // For example, " 利润已分 " becomes "利润已分", while "" or "   " becomes PROFIT_UNALLOCATED.
    return profit.trim().ifBlank { PROFIT_UNALLOCATED }
}

private fun formatRemainProfit(value: Double): String {
    // The pattern always gives two decimals with grouping, e.g. 1234.5 gives "1,234.50" and
    // -1234.567 gives "-1,234.57"; the separators follow the default locale.
    return DecimalFormat("#,##0.00").format(value)
}

private fun remainProfitColorRes(value: Double): Int {
    // Only exactly 0.0 gets color_A9A9A9, the caption's color. A value such as 0.001 prints as
    // "0.00" but still gets the positive color.
    return when {
        value < 0.0 -> R.color.color_279F45
        value > 0.0 -> R.color.color_C40000
        else -> R.color.color_A9A9A9
    }
}
