/*
 * Renders a cost remarks block that switches between an editable text field and a read-only,
 * tappable text based on two permission flags. The component keeps no text state of its own. The
 * caller passes the current remarks in and gets each edit back through onRemarksChange, so typed
 * text appears only after the caller feeds the new value back as remarks.
 */
package cn.valrorio.book.pages.book.car.cost.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.displayService

/**
 * 费用备注多行文本区块.
 *
 * 设计要点：
 * - 外层容器始终白底，高度不锁死（[minimumHeight] 仅作下限），支持多行自由拉伸。
 * - 可编辑态（[modifyAuth] 且 [overviewAuth]）：背景 [containerColor]（默认 `color_F0F0F0`）圆角 4；
 *   内部 `BasicTextField` padding `7.5 / 5`，内容为空时显示 [placeholder]。
 * - 只读态：外层容器 `clickable { onReadonlyClick() }`，内部 `Text` 展示备注，为空时展示 [placeholder]。
 * - 字数上限 1000，字号按 [displayService] 缩放。
 */
@Composable
fun CostRemarksSection(
    modifyAuth: Boolean = false,
    overviewAuth: Boolean = true,
    remarks: String = "",
    placeholder: String = "备注信息",
    minimumHeight: Dp = 50.dp,
    containerColor: Color? = null,
    onRemarksChange: (String) -> Unit = {},
    onReadonlyClick: () -> Unit = {},
) {
    // Editing requires both flags. For example, modifyAuth = true with overviewAuth = false still
    // gives the read-only view.
    val isEditable = modifyAuth && overviewAuth
    // A non-null containerColor overrides the resource colour. The result fills the inner box in
    // both the editable and read-only states.
    val bg: Color = containerColor ?: colorResource(R.color.color_F0F0F0)
    // The click handler is attached only in read-only mode, and it covers the whole white column,
    // including the padding around the grey box.
    val rowModifier = Modifier
        .fillMaxWidth()
        .background(colorResource(R.color.color_FFFFFF))
        .then(if (isEditable) Modifier else Modifier.clickable { onReadonlyClick() })

    Column(
        modifier = rowModifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Padding comes before heightIn and background, so the grey box itself is at least
        // minimumHeight tall and sits 10dp below the top. There is no bottom padding.
        val boxModifier = Modifier
            .fillMaxWidth()
            .padding(start = 15.dp, top = 10.dp, end = 15.dp)
            .heightIn(min = minimumHeight)
            .background(bg, RoundedCornerShape(4.dp))
        Box(
            modifier = boxModifier,
            contentAlignment = Alignment.TopStart,
        ) {
            if (isEditable) {
                // The 14sp base size is passed through displayService so the field follows the
                // app's scaling, like the placeholder and the read-only text.
                val textStyle = TextStyle(
                    color = colorResource(R.color.color_333333),
                    fontSize = displayService.getFontSize(14f).sp,
                    platformStyle = PlatformTextStyle(includeFontPadding = false),
                )
                val cursorBrush = SolidColor(colorResource(R.color.color_C40000))
                // Input is cut with take(1000) before it reaches the caller. For example, pasting
                // 1200 characters sends only the first 1000.
                BasicTextField(
                    value = remarks,
                    onValueChange = { onRemarksChange(it.take(1000)) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = minimumHeight)
                        .padding(horizontal = 7.5.dp, vertical = 5.dp),
                    textStyle = textStyle,
                    cursorBrush = cursorBrush,
                    decorationBox = { innerTextField ->
                        if (remarks.isBlank()) {
                            // The placeholder is emitted before innerTextField whenever remarks is
                            // blank, so remarks made only of spaces still show it. Here it uses
                            // grey A9A9A9.
                            Text(
                                text = placeholder,
                                color = colorResource(R.color.color_A9A9A9),
                                fontSize = displayService.getFontSize(14f).sp,
                                style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false)),
                            )
                        }
                        innerTextField()
                    },
                )
            } else {
                // ifBlank treats whitespace-only remarks as empty and shows the placeholder. The
                // colour check below uses the same isBlank test so both stay in step.
                val displayText = remarks.ifBlank { placeholder }
                // The vertical padding here is 7.5dp, compared with 5dp in the text field, and the
                // empty-state colour is 8B8B8B rather than A9A9A9.
                Text(
                    text = displayText,
                    color = if (remarks.isBlank()) colorResource(R.color.color_8B8B8B) else colorResource(R.color.color_333333),
                    fontSize = displayService.getFontSize(14f).sp,
                    style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false)),
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 7.5.dp, vertical = 7.5.dp),
                )
            }
        }
    }
}
