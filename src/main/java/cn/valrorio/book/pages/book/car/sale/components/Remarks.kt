/*
 * Shows a sale's remarks either as an editable text field or as read-only text, chosen by the two
 * permission flags. The component keeps no state of its own: the caller owns remarks and must pass
 * each value sent to onRemarksChange back in, or typed text will not appear. When editing is not
 * allowed, the whole white column is clickable and forwards taps to onReadonlyClick. Both modes
 * show the hint "备注信息" when remarks is blank, and both size text through
 * getDisplayService().getFontSize(14f).
 */
package cn.valrorio.book.pages.book.car.sale.components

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
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService

// 备注信息组件
@Composable
fun SaleRemarksSection(
    modifyAuth: Boolean = false, // 修改权限
    overviewAuth: Boolean = true, // 查看权限
    remarks: String = "", // 备注内容
    onRemarksChange: (String) -> Unit = {}, // 备注内容变化回调
    onReadonlyClick: () -> Unit = {} // 只读状态点击回调
) {


    // 同时具备修改和查看权限时，备注可直接编辑
    val remarksEditable = modifyAuth && overviewAuth

    // 只读状态下点击备注区域触发回调，可编辑状态下不响应点击
    val readonlyClickable = if (remarksEditable) {
        // The empty Modifier adds nothing when chained with then, so in edit mode the column has
        // no click handler of its own.
        Modifier
    } else {
        // This is applied to the outer Column, so a tap anywhere in the section, including the
        // padding around the grey box, calls onReadonlyClick.
        Modifier.clickable {
            onReadonlyClick()
        }
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(color = colorResource(id = R.color.color_FFFFFF))
            .then(readonlyClickable),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {

        // 备注内容区域
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    start = 15.dp,
                    top = 10.dp,
                    end = 15.dp
                )
                .heightIn(min = 50.dp) // 最小高度50dp
                .background(
                    color = colorResource(id = R.color.color_F0F0F0),
                    shape = RoundedCornerShape(4.dp)
                )
                .padding(
                    start = 7.5.dp,
                    top = 5.dp,
                    end = 7.5.dp,
                    bottom = 5.dp
                ),
            contentAlignment = Alignment.TopStart
        ) {
            // The grey box's 50dp minimum is set before its 5dp top and bottom inner padding,
            // leaving 50 - 5 - 5 = 40dp for content. That is the minimum the editable field asks
            // for.
            if (remarksEditable) {
                // 可编辑状态
                BasicTextField(
                    value = remarks, // 纯用户输入内容，不包含提示
                    onValueChange = { newValue ->
                        // 限制备注内容长度为1000个字符
                        if (newValue.length <= 1000) {
                            // Length counts UTF-16 chars. A paste that makes the text 1,200 chars
                            // long reaches the caller as its first 1,000 chars, so the caller
                            // never receives more than 1,000.
                            onRemarksChange(newValue)
                        } else {
                            // 超出1000字符时，截取前1000个字符
                            onRemarksChange(newValue.take(1000))
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 40.dp), // 编辑状态下提供合适的高度
                    textStyle = TextStyle(
                        fontSize = getDisplayService().getFontSize(14f).sp,
                        color = colorResource(id = R.color.color_333333),
                        platformStyle = PlatformTextStyle(includeFontPadding = false)
                    ),
                    cursorBrush = SolidColor(colorResource(id = R.color.color_C40000)),
                    decorationBox = { innerTextField ->
                        // 显示提示文字（当没有用户输入时）
                        if (remarks.isBlank()) {
                            // The hint is drawn whenever remarks is blank. A whitespace-only value
                            // therefore shows the hint while the field still holds the spaces.
                            Text(
                                text = "备注信息",
                                fontSize = getDisplayService().getFontSize(14f).sp,
                                color = colorResource(id = R.color.color_A9A9A9),
                                style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false))
                            )
                        }
                        // 显示用户输入的内容
                        innerTextField()
                    }
                )

            } else {
                // 只读状态
                val displayText = if (remarks.isBlank()) "备注信息" else remarks
                // The read-only hint uses a different grey than the editable hint. The same
                // isBlank rule applies, so whitespace-only remarks are shown as the hint rather
                // than as spaces.
                val textColor = if (remarks.isBlank()) {
                    colorResource(id = R.color.color_8B8B8B)
                } else {
                    colorResource(id = R.color.color_333333)
                }

                // This Text sets no minimum height. The grey box's 50dp minimum keeps the
                // read-only section the same height as the empty editable one.
                Text(
                    text = displayText,
                    fontSize = getDisplayService().getFontSize(14f).sp,
                    color = textColor,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 2.5.dp, bottom = 2.5.dp),
                    style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false))
                )
            }
        }
    }
}
