package cn.valrorio.finance.pages.bookset.subjects.setting

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.finance.R

// region 关于

/**
 * @des 关闭中间倍数选择弹窗。
 */
@Composable
fun MiddleExchangeRateDialog(
    selectedRate: String,
    onSelect: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Each string is both the shown label and the value passed to onSelect.
    val options = listOf("1", "100", "1000", "10000")
    val density = LocalDensity.current
    val statusBarHeight = with(density) { WindowInsets.statusBars.getTop(this).toDp() }
    val screenWidth = LocalConfiguration.current.screenWidthDp.dp
    // The 36dp start and end padding sit outside this width, so the card plus its padding spans
    // the screen: a 360dp screen gives a 288dp card.
    val dialogWidth = screenWidth - 72.dp
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .fillMaxHeight(1F)
            .clickable { onDismiss() }
            .background(colorResource(R.color.color_000000),)

    ) {

        Spacer(modifier = Modifier
            .fillMaxSize(1F))
        Column(
            modifier = Modifier
                .padding(top = statusBarHeight, start = 36.dp, end = 36.dp)
                .clip(RoundedCornerShape(9.dp))
                .width(dialogWidth)
                .background(colorResource(R.color.color_FFFFFF))
        ) {
            options.forEachIndexed { index, value ->
                val selected = value == selectedRate
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { onSelect(value) }
                        .padding(horizontal = 18.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    Text(
                        text = value,
                        color = if (selected) {
                            colorResource(R.color.color_2DA6B2)
                        } else {
                            colorResource(R.color.color_1D1615)
                        },
                        fontSize = getDisplayService().getFontSize(14f).sp,
                        textAlign = TextAlign.Start,
                    )
                    // The weighted spacer pushes the check icon to the row's end.
                    Spacer(modifier = Modifier.weight(1f))
                    Image(
                        painter = if(selected)  painterResource(R.drawable.icon_service_selected) else painterResource(R.drawable.icon_service_normal),
                        contentDescription = null,
                        modifier = Modifier
                            .width(20.dp)
                            .height(20.dp),
                        contentScale = ContentScale.Fit,
                    )
                }
                // Dividers go only between rows, never after the last one.
                if (index != options.lastIndex) {
                    Spacer(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height((1f / density.density.coerceAtLeast(1f)).dp)
                            .background(colorResource(R.color.color_F2F2F2)),
                    )
                }
            }
        }

        Spacer(modifier = Modifier
            .fillMaxSize(1F))
    }
}

/**
 * @des 展示固定项的禁用样式。
 */
@Composable
private fun DisabledSettingRow(title: String, value: String?) {
    // The arrow shows only when a value is given; a null value hides it.
    val showArrow = value != null
    SettingRowAction(
        title = title,
        value = value,
        enabled = false,
        showArrow = showArrow,
        leadingDotColor = null,
        projectCode = "--",
        onClick = {},
        onProjectCodeChange = {},
    )
}

/**
 * @des 展示自定义科目的输入编辑框。
 */
@Composable
fun CustomSettingEditor(
    value: String,
    placeholder: String,
    onChange: (String) -> Unit,
) {
    // Input is cut to its first 255 characters before reaching onChange, so a 300-character paste
    // keeps 255. Keyed on onChange so a new callback is picked up.
    val limitedOnChange = remember(onChange) { { next: String -> onChange(next.take(255) )} }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
            .padding(start = 15.dp, top = 10.dp, end = 15.dp, bottom = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 50.dp)
                .clip(RoundedCornerShape(4.dp))
                .background(colorResource(R.color.color_F0F0F0))
                .padding(start = 10.dp, top = 10.dp, end = 10.dp, bottom = 10.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            BasicTextField(
                value = value,
                onValueChange =  limitedOnChange,
                readOnly = false,
                textStyle = TextStyle(
                    color = colorResource(R.color.color_000000),
                    fontSize = getDisplayService().getFontSize(13f).sp,
                ),
                modifier = Modifier.fillMaxWidth(),
                decorationBox = { inner ->
                    if (value.isBlank()) {
                        Text(
                            text = placeholder,
                            color = colorResource(R.color.color_8B8B8B),
                            fontSize = getDisplayService().getFontSize(13f).sp,
                        )
                    }
                    inner()
                },
            )
        }
    }
}

/**
 * @des 统一渲染页面底部的“保存”操作按钮。
 */
@Composable
private fun BottomSaveAction(
    safeAreaBottom: Dp,
    onSave: () -> Unit,
) {
    // A positive safe area is added in full to the height. Otherwise 20dp is added, so a zero
    // inset gives 74dp and a 34dp inset gives 88dp.
    val containerHeight = 54.dp + if (safeAreaBottom > 0.dp) safeAreaBottom else 20.dp
    // Bottom padding follows the same inset, falling back to 10dp, so the button keeps clear of
    // the system area.
    val containerBottomInset = if (safeAreaBottom > 0.dp) safeAreaBottom else 10.dp
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(containerHeight)
            .background(colorResource(R.color.color_FFFFFF))
            .padding(top = 6.dp, bottom = containerBottomInset),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Spacer(Modifier.width(15.dp))
        // The button fills the width left between the two 15dp gutters.
        ActionButton(
            label = "保存",
            modifier = Modifier.weight(1f),
            onClick = onSave,
        )
        Spacer(Modifier.width(15.dp))
    }
}

// endregion
