package cn.valrorio.book.pages.book.adjust_price.cars.components.item

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import cn.valrorio.book.R
import cn.valrorio.common.models.Bill
import cn.valrorio.common.services.getBookBillItemService

/**
 * RowScope is the receiver so the column can call weight(1f). It then takes the row width left
 * over.
 */
@Composable
private fun RowScope.SoldContent(item: Bill, memberRole: String) {
    // Both displays depend on memberRole, so the amounts shown can differ by role.
    val lirunDisplay = getBookBillItemService().getLirunDisplay(item, memberRole)
    val yingliDisplay = getBookBillItemService().getYingliDisplay(item, memberRole)
    // The profit figure is preferred; the gain figure is shown otherwise
    val display = if (lirunDisplay.show) lirunDisplay else yingliDisplay

    Column(
        modifier = Modifier
            .padding(start = 10.dp, end = 10.dp)
            .height(64.5.dp)
            .weight(1f),
        verticalArrangement = Arrangement.SpaceAround,
        horizontalAlignment = Alignment.Start
    ) {
        // 第一行：标题
        TitleRow(item)

        // 第二行：两列布局
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // 左列：信息 + 售价
            Column(
                modifier = Modifier
                    .weight(1f)
                    .height(35.dp),
                verticalArrangement = Arrangement.SpaceBetween
            ) {
                InfoAndPriceRow(getBookBillItemService().getInfos1List(item)) {
                    // Without the sold-money condition, the first row shows its info list alone.
                    if (showSoldMoney(item)) {
                        MoneyWithIcon(
                            R.drawable.sold,
                            "${moneyName(item.soldMoney)}元",
                            R.color.color_606060,
                            13.5f,
                            13.5f
                        )
                    }
                }

                InfoAndPriceRow(getBookBillItemService().getInfosList(item)) {
                    // The gain display is used whenever the profit display is hidden, even if the
                    // gain display is hidden too. In that case the second row shows only its info
                    // list.
                    if (display.show) {
                        MoneyLabel(
                            display.text,
                            "${moneyName(display.money)}元",
                            moneyColor(display.color),
                        )
                    }
                }
            }

            // 右侧：状态图标
            if(item.profit.trim() == "利润未分") {
                // The status image appears only when the bill's trimmed profit text equals that
                // exact marker. Staff, as judged from the role and bill, get a different drawable.
                Image(
                    painter = painterResource(
                        if (getBookBillItemService().isStaff(memberRole, item)) R.drawable.profit_status3 else R.drawable.profit_status4,
                    ),
                    contentDescription = null,
                    modifier = Modifier
                        .padding(start = 4.dp)
                        .size(width = 16.dp, height = 48.dp)
                )
            }
        }
    }
}
