package cn.valrorio.book.pages.book.attendance.collect.my_collect

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.RadioButton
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
import androidx.compose.ui.window.Dialog
import cn.valrorio.book.R
import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.displayService

/**
 * The whole 50dp row is the click target, not just the label or the icon.
 */
@Composable
private fun MyCollectRouteRow(onClick: () -> Unit) {
    val isDarkMode = isSystemInDarkTheme()
    val textColor = if (isDarkMode) Color.White else colorResource(R.color.color_000000)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 5.dp)
            .height(50.dp)
            .background(colorResource(R.color.color_FFFFFF))
            .clickable(onClick = onClick),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Inner row takes 92% of the width and the outer row centres it, so e.g. a 400dp row
        // leaves 368dp of content with 16dp free on each side.
        Row(
            modifier = Modifier.fillMaxWidth(0.92f),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "行程记录",
                color = textColor,
                fontSize = displayService.getFontSize(15f).sp,
            )
            Icon("\ueac3", 13f, colorResource(R.color.color_A9A9A9))
        }
    }
}

/**
 * Selection state is hoisted: the radio buttons only report "1" or "2" through onResultChange, so
 * the caller must pass the new value back as result for the selection to move.
 */
@Composable
private fun MyCollectStatusDialog(
    setType: String,
    result: String,
    onResultChange: (String) -> Unit,
    onCancel: () -> Unit,
    onConfirm: () -> Unit,
) {
    val isDarkMode = isSystemInDarkTheme()
    val textColor = if (isDarkMode) Color.White else colorResource(R.color.color_000000)
    // The warning text stays red only in light mode; in dark mode it turns white like the other
    // text.
    val redColor = if (isDarkMode) Color.White else colorResource(R.color.color_C40000)
    // Dismissing the dialog from outside calls onCancel, the same as the cancel button.
    Dialog(onDismissRequest = onCancel) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 32.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(colorResource(R.color.color_FFFFFF)),
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(50.dp),
                contentAlignment = Alignment.Center,
            ) {
                // This title test must match the body test below, so both branches agree on what
                // setType means.
                Text(
                    if (setType == "0") "停车状态处理" else "代开设置",
                    color = textColor,
                    fontSize = displayService.getFontSize(15f).sp,
                    fontWeight = FontWeight.Medium,
                )
            }
            Column(
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.Top,
            ) {
                // Only the exact string "0" shows the parking choices; any other value, including
                // an empty string, shows the selector branch.
                if (setType == "0") {
                    Text("请选择本驾车记录的停车状态", color = textColor, fontSize = displayService.getFontSize(13f).sp)
                    Row(modifier = Modifier.fillMaxWidth()) {
                        // The row and its RadioButton both send the same value, so tapping the
                        // label or the button gives the same result.
                        Row(
                            modifier = Modifier
                                .weight(1f)
                                .clickable { onResultChange("1") }
                                .padding(vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // If result is neither "1" nor "2", for example empty, no option is
                            // shown as selected.
                            RadioButton(selected = result == "1", onClick = { onResultChange("1") })
                            Text("停车运行(其他车)", color = textColor, fontSize = displayService.getFontSize(13f).sp)
                        }
                        Row(
                            modifier = Modifier
                                .weight(1f)
                                .clickable { onResultChange("2") }
                                .padding(vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            RadioButton(selected = result == "2", onClick = { onResultChange("2") })
                            Text("停车熄火", color = textColor, fontSize = displayService.getFontSize(13f).sp)
                        }
                    }
                } else {
                    Text("请选确定人，车辆锁车后才能代开", color = redColor, fontSize = displayService.getFontSize(13f).sp)
                    MyCollectCardCertTypeSelector(showDivider = false)
                }
                Row(
                    modifier = Modifier
                        .padding(top = 50.dp)
                        .fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(20.dp),
                ) {
                    // Both buttons have weight 1f, so they split the width left after the 20dp gap
                    // equally.
                    Button(
                        onClick = onCancel,
                        modifier = Modifier.weight(1f),
                        colors = ButtonDefaults.buttonColors(containerColor = colorResource(R.color.color_898989)),
                    ) {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 6.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text("取消", color = textColor, fontSize = displayService.getFontSize(15f).sp)
                        }
                    }
                    Button(
                        onClick = onConfirm,
                        modifier = Modifier.weight(1f),
                        colors = ButtonDefaults.buttonColors(containerColor = colorResource(R.color.color_2979FF)),
                    ) {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 6.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text("确定", color = textColor, fontSize = displayService.getFontSize(15f).sp)
                        }
                    }
                }
            }
        }
    }
}
