package cn.valrorio.book.pages.book.car.alarm

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.components.Icon
import cn.valrorio.common.components.LabelPickerController
import cn.valrorio.common.services.getDisplayService

@Composable
private fun AlarmTimerContent(alarmState: MutableState<AlarmData>) {
    Text(
        text = "设置提醒时间",
        color = colorResource(R.color.color_454545),
        fontSize = getDisplayService().getFontSize(15f).sp,
        fontWeight = FontWeight.Bold
    )
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Read once so the text, colour and weight agree; a blank or whitespace-only value counts
        // as unset.
        val timer = alarmState.value.timerText()
        // 未设置时间时显示占位提示
        Text(
            text = timer.ifBlank { "请选择" },
            modifier = Modifier.widthIn(max = 210.dp),
            color = colorResource(if (timer.isBlank()) R.color.color_A9A9A9 else R.color.color_000000),
            fontSize = getDisplayService().getFontSize(16f).sp,
            fontWeight = if (timer.isBlank()) FontWeight.Normal else FontWeight.Bold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        Icon(
            "\ueab5",
            13f,
            colorResource(R.color.color_8B8B8B),
            modifier = Modifier.padding(start = 10.dp)
        )
    }
}

@Composable
private fun AlarmPeriodContent(
    controller: LabelPickerController,
    alarmState: MutableState<AlarmData>,
    tipsOpen: MutableState<Boolean>,
    openPeriodPicker: (LabelPickerController) -> Unit
) {
    // 点击标题打开提醒周期说明
    Row(
        modifier = Modifier.clickable(onClick = remember { { tipsOpen.value = true } }),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = "提醒周期",
            color = colorResource(R.color.color_454545),
            fontSize = getDisplayService().getFontSize(15f).sp,
            fontWeight = FontWeight.Bold
        )
        Image(
            painterResource(R.drawable.tip_btn),
            null,
            Modifier
                .padding(start = 7.dp)
                .size(18.dp)
        )
    }
    Row(
        modifier = Modifier.clickable(onClick = remember(controller) { { openPeriodPicker(controller) } }),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // One line with the default clip overflow, so a long period text is cut off without an
        // ellipsis.
        Text(
            text = alarmState.value.periodText(),
            color = colorResource(R.color.color_000000),
            fontSize = getDisplayService().getFontSize(16f).sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1
        )
        Icon(
            "\ueab5",
            13f,
            colorResource(R.color.color_8B8B8B),
            modifier = Modifier.padding(start = 10.dp)
        )
    }
}

@Composable
private fun AlarmMemberContent(alarmState: MutableState<AlarmData>) {
    Text(
        text = "选择提醒成员",
        color = colorResource(R.color.color_454545),
        fontSize = getDisplayService().getFontSize(15f).sp,
        fontWeight = FontWeight.Bold
    )
    AlarmMemberSummary(alarmState.value.members)
}

/**
 * Each edit replaces the whole AlarmData via copy so observers of alarmState recompose; the remark
 * is cut to its first 300 Kotlin Chars (UTF-16 units) with no notice.
 */
private fun onAlarmRemarkChange(alarmState: MutableState<AlarmData>, changedState: MutableState<Boolean>, text: String) {
    // 备注最多保留 300 个字符
    alarmState.value = alarmState.value.copy(remark = text.take(300))
    // Marked changed on every call, even when the truncated text equals the old remark.
    changedState.value = true
}
