package cn.valrorio.book.pages.book.common.daily_filter

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.core.utils.Logger

@Composable
/**
 * daily筛选底部ButtonBlock的Book模块主体内容
 * @param onClick () -> Unit 点击回调方法
 */
private fun DailyFilterBottomButton(
    onClick: () -> Unit
) {
    val navigationBottom = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    // Height leaves room for the divider, 6dp top padding, the 42dp button and the bottom padding.
    // For example, with no inset it is 54 + 20 = 74dp; with a 24dp inset it is 78dp, and 0.5 + 6 +
    // 42 + 24 = 72.5dp fits.
    val buttonHeight = 54.dp + if (navigationBottom > 0.dp) navigationBottom else 20.dp
    // The bottom padding matches the navigation bar inset so the button stays above it, falling
    // back to 10dp when no inset is reported.
    val buttonBottom = if (navigationBottom > 0.dp) navigationBottom else 10.dp
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(buttonHeight)
            .background(colorResource(R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        HorizontalDivider(
            thickness = 0.5.dp,
            color = colorResource(R.color.color_DCDCDC)
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 15.dp, top = 6.dp, end = 15.dp, bottom = buttonBottom),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(42.dp)
                    .clip(RoundedCornerShape(21.dp))
                    .background(Color(0xFFC40000))
                    .clickable { onClick() },
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "确定",
                    color = Color.White,
                    fontSize = getDisplayService().getFontSize(17f).sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}

/**
 * 加载Book模块数据
 * @param bookId Long 当前账本 id
 * @param selectedItem List<String> 已选项目
 * @param selectedPayAccounts List<String> 已选来源
 * @param selectedLinks DailyFilterLinkSelections 已选关联
 * @param logger Logger? 日志记录方法
 * @return DailyFilterLoadedData 筛选弹窗数据
 */
private suspend fun loadDailyFilterData(
    bookId: Long,
    selectedItem: List<String>,
    selectedPayAccounts: List<String>,
    selectedLinks: DailyFilterLinkSelections,
    logger: Logger?
): DailyFilterLoadedData {
    // The four loads run one after another, in argument order. Both item lists filter against the
    // same selectedItem list, split only by the type string.
    return DailyFilterLoadedData(
        payAccountList = loadDailyPayAccounts(bookId, selectedPayAccounts, logger),
        expenditureItemList = loadDailyItems(bookId, "支出", selectedItem, logger),
        incomeItemList = loadDailyItems(bookId, "收入", selectedItem, logger),
        books = loadDailyLinkBooks(bookId, selectedLinks, logger)
    )
}
