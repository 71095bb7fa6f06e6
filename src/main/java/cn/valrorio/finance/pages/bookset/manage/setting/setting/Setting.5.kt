package cn.valrorio.finance.pages.bookset.manage.setting.setting

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.displayService
import cn.valrorio.finance.R

/**
 * Row has no click handler, so the value can only be shown.
 */
@Composable
private fun ReadonlySettingRow(title: String, value: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(52.dp)
            .background(colorResource(R.color.color_FFFFFF))
            .settingDivider(colorResource(R.color.color_F0F0F0))
            .padding(horizontal = 15.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        SettingTitle(title)

        // Long values stay on one line and are cut with an ellipsis. The size goes through
        // displayService.getFontSize, so it follows the display setting rather than a fixed 14sp.
        Text(
            text = value,
            color = colorResource(R.color.color_000000),
            fontSize = displayService.getFontSize(14f).sp,
            textAlign = TextAlign.End,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}

@Composable
private fun DateSettingRow(title: String, value: String, onClick: () -> Unit) {
    PressableRow(
        paddingHorizontal = 0.dp,
        onClick = onClick
    ) {
        SettingTitle(title)
        Row(
            modifier = Modifier.padding(end = 12.5f.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = value.ifBlank { "请选择" },
                modifier = Modifier.padding(end = 7.5f.dp),
                color = colorResource(if (value.isBlank()) R.color.color_A9A9A9 else R.color.color_000000),
                fontSize = displayService.getFontSize(14f).sp,
                textAlign = TextAlign.End,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            Icon("\uEAB5", 14f, colorResource(R.color.color_000000))
        }
    }
}

/**
 * One onClick covers the whole row, not each option. The caller decides what a tap does to the two
 * flags.
 */
@Composable
private fun OptionSettingRow(
    title: String,
    leftText: String,
    rightText: String,
    leftSelected: Boolean,
    rightSelected: Boolean,
    onClick: () -> Unit
) {
    PressableRow(
        paddingHorizontal = 0.dp,
        onClick = onClick
    ) {
        SettingTitle(title)
        Row(
            modifier = Modifier.padding(end = 12.5f.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            ToggleOption(leftText, leftSelected)
            Spacer(modifier = Modifier.size(25.dp))
            ToggleOption(rightText, rightSelected)
        }
    }
}
