package cn.valrorio.book.pages.book.daily.create.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.getDisplayService

private fun salePersonDateRowFlagA(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setSalePersonDateRowFlagA(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun salePersonDateRowFlagB(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setSalePersonDateRowFlagB(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Raises the flag before forwarding the click
private fun salePersonDateRowClickA(function: () -> Unit,state:MutableState<Boolean>) {
    setSalePersonDateRowFlagA(state,true)
    function()
}

/**
 * The flag is set before the callback runs, so the callback already sees it as true.
 */
private fun salePersonDateRowClickB(function: () -> Unit,state:MutableState<Boolean>) {
    setSalePersonDateRowFlagB(state,true)
    function()
}

/**
 * The title defaults to "支出账户" when isRefund(detail) is true, else "收入账户".
 */
@Composable
private fun SaleAccountRow(
    detail: CostRefundDailyBillDetail,
    payTypes: List<CostRefundDailyPayAccountItem>,
    showBalance: Boolean,
    onClick:()->Unit,
    title: String = (if (isRefund(detail)) "支出" else "收入") + "账户",
) {
    SalePanelRow(
        title = title,
        onClick = onClick,
    ) {
        // weight(1f) takes all width left after the title, and End arrangement pushes the pay
        // type, balance and arrow to the right edge.
        Row(
            modifier = Modifier.weight(1f),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.End,
        ) {
            Text(
                text = if (detail.payType.isBlank()) "其他" else detail.payType,
                modifier = Modifier.weight(1f,false),
                color = colorResource(R.color.color_333333),
                fontSize = getDisplayService().getFontSize(15f).sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.End,
                overflow = TextOverflow.Ellipsis,
                maxLines=1
            )
            val subText = balanceText(detail, payTypes, showBalance)
            // A blank balance text emits nothing, so the 4dp gap appears only when there is text.
            if (subText.isNotBlank()) {
                Text(
                    text = subText,
                    modifier = Modifier.padding(start = 4.dp),
                    color = colorResource(R.color.color_606060),
                    fontSize = getDisplayService().getFontSize(13f).sp,
                )
            }

            Icon(
                "\ueac3",
                10f,
                colorResource(R.color.color_000000),
                modifier = Modifier.padding(start = 8.dp,end=15.dp),
            )
        }
    }
}

@Composable
private fun SalePanelRow(
    title: String,
    onClick:()->Unit,
    divider: Boolean = true,
    titleStartPadding: Dp = 15.dp,
    leading: (@Composable () -> Unit)? = null,
    content: @Composable RowScope.() -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(34.dp)
            .clickable{onClick()},
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // A leading composable replaces the title entirely, so title and titleStartPadding are
        // then ignored.
        if (leading != null) {
            leading()
        }else{
            Text(
                text = title,
                modifier = Modifier.padding(start = titleStartPadding),
                color = colorResource(R.color.color_606060),
                fontSize = getDisplayService().getFontSize(14f).sp,
            )
        }
        content()
    }
    // The divider is a sibling after the Row, so it sits outside the 34dp clickable area and the
    // parent layout places it.
    if (divider) {
        HorizontalDivider(
            thickness = 0.5.dp,
            color = colorResource(R.color.color_FFFFFF),
        )
    }
}
