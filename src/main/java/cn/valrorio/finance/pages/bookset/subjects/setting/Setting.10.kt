package cn.valrorio.finance.pages.bookset.subjects.setting

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.finance.R

@Composable
private fun SettingList(
    tabType: Int,
    type: Int,
    name: String,
    settings: List<SettingSubItem>,
    onItemClick: (Int) -> Unit,
    onCustomChange: (Int, String) -> Unit,
) {
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(id = R.color.color_F0F0F0)),
    ) {
        // 特色提示
        item {
            // Only types 1 and 3 use the expense label; every other value, including unknown ones,
            // falls back to income.
            val typeName = if (type == 1 || type == 3) "支出" else "收入"
            // tabType picks which voucher field the hint names: 6 the summary, 7 attachments,
            // anything else remarks.
            val keyName = when (tabType) {
                6 -> "摘要"
                7 -> "附件"
                else -> "备注"
            }
            val sub = "特色提示：${typeName}项目“$name”在同步凭证时，${keyName}里可以自动带入以下车辆参数。"
            // The base size goes through the display service, so this text follows the app's font
            // scaling.
            val scaledMobile = getDisplayService().getFontSize(SETTING_NAME_FONT_SIZE)

            Text(
                text = sub,
                modifier = Modifier
                    .fillMaxWidth()
                    .background(colorResource(id = R.color.color_F0F0F0))
                    .padding(start = 15.dp, end = 15.dp, top = 5.dp, bottom = 5.dp),
                color = colorResource(id = R.color.color_000000),
                fontSize = scaledMobile.sp,
                fontWeight = FontWeight.Bold,
            )
        }

        itemsIndexed(
            settings,
            key = { index, item -> "${item.id}_$index" },
        ) { index, item ->
            SettingRow(
                item = item,
                onClick = { onItemClick(index) },
            )
        }

        item {
            // Trailing spacer keeps the last row from sitting under the navigation bar.
            Spacer(modifier = Modifier.navigationBarsPadding())
        }
    }
}

@Composable
private fun SettingRow(
    item: SettingSubItem,
    onClick: () -> Unit,
) {
    PressableBox(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = SETTING_ROW_HEIGHT.dp),
        backgroundColor = colorResource(id = R.color.color_FFFFFF),
        pressedColor = colorResource(id = R.color.color_pressed),
        onClick = onClick,
    ) {
        val scaledMobile = getDisplayService().getFontSize(SETTING_NAME_FONT_SIZE)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = SETTING_ROW_HEIGHT.dp)
                .padding(top = 5.dp, bottom = 5.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the name all the width the toggle does not use; long names are cut
            // to one line with an ellipsis.
            Text(
                text = item.name,
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 15.dp, end = 15.dp),
                color = colorResource(id = R.color.color_000000),
                fontSize = scaledMobile.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Image(
                painter = painterResource(if (item.selected) R.drawable.toggle_check else R.drawable.toggle_bg),
                contentDescription = null,
                modifier = Modifier
                    .padding(end = 15.dp)
                    .size(SETTING_ITEM_SIZE.dp),
            )
        }

        // Aligned to the box's bottom, so the divider overlays the row's lower edge instead of
        // adding height.
        HorizontalDivider(
            modifier = Modifier.align(Alignment.BottomCenter),
            thickness = 0.5.dp,
            color = colorResource(id = R.color.color_DCDCDC),
        )
    }
}

/**
 * This is a minimum: rows grow when scaled text needs more room.
 */
internal const val SETTING_ROW_HEIGHT = 45

internal const val SETTING_NAME_FONT_SIZE = 14f

internal const val SETTING_ITEM_SIZE = 20
