/*
 * Shows a bottom sheet for choosing a body color from CustomerData's lists, inside
 * CustomKeyboardOverlay with a half-black mask. A caller opens it through the function that the
 * panel writes into its ColorPickerController on each composition, so the controller can only open
 * the panel after the panel has been composed. Opening splits the starting value on "/" into an
 * exterior pick and an interior pick. The header actions and a mask tap all end in finish, which
 * hides the sheet and reports a value to onChange only when one is given. The level decides how
 * many chip sections appear and whether confirm joins both picks.
 */
package cn.valrorio.common.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.R
import cn.valrorio.common.constants.CustomerData
import cn.valrorio.common.services.getDisplayService

/**
 * 车身颜色选择面板：[level] 1 只选外观色，2 选外观色和内饰色（结果为 "外观/内饰"）。
 * [controller] 的 open 以 [ColorPickerOpenOptions] 打开；确定给出 [onChange]。
 * [showClear] 显示“清空”（给出空串），[cancelClear] 取消时同样给出空串。
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ColorPickerPanel(
    controller: ColorPickerController = remember { ColorPickerController() },
    level: Int = 1,
    color: String = "",
    showClear: Boolean = false,
    cancelClear: Boolean = false,
    onChange: (String) -> Unit = {},
) {
    val visible = remember { mutableStateOf(false) }
    // Starts from the level parameter but is overwritten by each open, so a later change of level
    // only shows at the next open.
    val levelState = remember { mutableIntStateOf(level) }
    val outColor = remember { mutableStateOf("") }
    val innerColor = remember { mutableStateOf("") }

    fun open(options: ColorPickerOpenOptions) {
        levelState.intValue = options.level ?: level
        // Example: "Black/Beige" gives the exterior "Black" and the interior "Beige"; "Black"
        // alone leaves the interior empty; an empty string gives two empty picks, since split
        // returns at least one part.
        val parts = (options.color ?: color).split("/")
        outColor.value = parts[0].trim()
        innerColor.value = parts.getOrElse(1) { "" }.trim()
        visible.value = true
    }

    // A null value means dismiss without reporting. An empty string is still reported, which is
    // how clear and cancelClear hand back an empty color.
    fun finish(value: String?) {
        visible.value = false
        if (value != null) onChange(value)
    }

    // Reassigned on every composition, so the controller's open captures the latest level and
    // color parameters.
    controller.open = ::open
    controller.close = { visible.value = false }

    CustomKeyboardOverlay(
        visible = visible.value,
        maskColor = Color.Black.copy(alpha = 0.5f),
        onMaskClick = { finish(null) },
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(colorResource(R.color.color_FFFFFF))
                .padding(bottom = customKeyboardSafeAreaBottom()),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth().height(48.dp).border(0.5.dp, colorResource(R.color.color_DCDCDC)),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Cancel reports an empty string only when cancelClear is set; otherwise it just
                // closes.
                ColorPickerAction("取消", colorResource(R.color.color_000000)) { finish(if (cancelClear) "" else null) }
                if (showClear) {
                    ColorPickerAction("清空", colorResource(R.color.color_8B8B8B)) { finish("") }
                }
                // The two picks are joined as outer/inner only at level 2 or above with a
                // non-blank interior. Example: at level 2, exterior "White" with no interior
                // reports "White". At level 1 only the exterior is reported, which may itself be
                // empty.
                ColorPickerAction("确定", Color(0xFFC40000)) {
                    val value = if (levelState.intValue >= 2 && innerColor.value.isNotBlank()) {
                        "${outColor.value}/${innerColor.value}"
                    } else {
                        outColor.value
                    }
                    finish(value)
                }
            }
            val sections = if (levelState.intValue >= 2) {
                listOf("外观颜色" to outColor, "内饰颜色" to innerColor)
            } else {
                listOf("外观颜色" to outColor)
            }
            sections.forEach { (title, selected) ->
                val items = if (selected === outColor) CustomerData.outColor else CustomerData.innerColor
                Text(
                    text = title,
                    modifier = Modifier.padding(start = 15.dp, top = 12.dp),
                    color = colorResource(R.color.color_8B8B8B),
                    fontSize = getDisplayService().getFontSize(13f).sp,
                )
                FlowRow(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 15.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    items.forEach { item ->
                        val isSelected = selected.value == item.label
                        Box(
                            modifier = Modifier
                                .border(0.5.dp, if (isSelected) Color(0xFFC40000) else colorResource(R.color.color_DCDCDC))
                                .clickable { selected.value = item.label }
                                .padding(horizontal = 12.dp, vertical = 6.dp),
                        ) {
                            Text(
                                text = item.label,
                                color = if (isSelected) Color(0xFFC40000) else colorResource(R.color.color_000000),
                                fontSize = getDisplayService().getFontSize(14f).sp,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Each action takes an equal weight of the header row, so two or three actions split the width
 * evenly.
 */
@Composable
private fun RowScope.ColorPickerAction(text: String, color: Color, onClick: () -> Unit) {
    Box(
        modifier = Modifier.weight(1f).height(48.dp).clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(text = text, color = color, fontSize = getDisplayService().getFontSize(15f).sp)
    }
}
