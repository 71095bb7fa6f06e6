/*
 * Renders an account-cancellation reason form: a list of radio-style rows built from the private
 * reasons list, a free-text box that appears only when the last row is selected, and a next
 * button. The selected index and the typed text live in two pieces of state owned by
 * UcenterUinfoLogoutReasonPage and are passed down as plain values plus click callbacks. Pressing
 * the button hands both states to nextStep. nextStep works out the reason string, validates it,
 * asks for confirmation in a modal, and only on confirm calls onNavigate with DELETE_ROUTE and a
 * one-entry map.
 */
package cn.valrorio.user.pages.user.uinfo.logout.reason

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult
import cn.valrorio.user.R
import cn.valrorio.user.pages.user.UserScrollScaffold
import kotlin.text.isBlank
import kotlin.text.trim

/**
 * Both state holders are keyed on params, so a new params map resets the form to the first option
 * and empty text. The first reason is therefore preselected, and the button works without the user
 * tapping a row.
 */
@Composable
fun UcenterUinfoLogoutReasonPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> },
) {
    val selectedIndex = remember(params) { mutableIntStateOf(0) }
    // The typed text survives switching to another option and back, because hiding the text area
    // does not clear this state. It is only read when the last option is selected.
    val reasonText = remember(params) { mutableStateOf("") }

    val pageBackground = colorResource(R.color.color_F0F0F0)
    val contentBackground = colorResource(R.color.color_FFFFFF)
    val titleColor = colorResource(R.color.color_272727)
    val textColor = colorResource(R.color.color_333333)
    val placeholderColor = colorResource(R.color.color_8B8B8B)
    val borderColor = colorResource(R.color.color_DCDCDC)
    val inputBackground = colorResource(R.color.color_F0F0F0)
    val brandRed = Color(0xFFC40000)

    UserScrollScaffold(title = "注销原因-车商记", onBack = onBack, backgroundColor = pageBackground) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(contentBackground)
                .padding(bottom = 18.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "请选择注销原因",
                modifier = Modifier
                    .padding(start = 15.dp, top = 16.dp)
                    .fillMaxWidth(),
                color = titleColor,
                fontSize = getDisplayService().getFontSize(17f).sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Start
            )

            Column(
                modifier = Modifier
                    .padding(top = 18.dp)
                    .fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Each row compares its own index with the shared selectedIndex, so exactly one
                // row shows as selected. The first row gets no top gap and every later row gets
                // 14.dp.
                reasons.forEachIndexed { index, item ->
                    ReasonItemRow(
                        item = item,
                        selected = selectedIndex.intValue == index,
                        topPadding = if (index == 0) 0.dp else 14.dp,
                        contentBackground = contentBackground,
                        itemTextColor = textColor,
                        borderColor = borderColor,
                        brandRed = brandRed,
                        onClick = { selectedIndex.intValue = index }
                    )
                }

                // The last option asks for a free-text reason.
                if (selectedIndex.intValue == reasons.lastIndex) {
                    // Input is cut to its first 150 characters on every change, so pasting 200
                    // characters keeps only the first 150. take counts UTF-16 code units, so some
                    // characters use two of the 150.
                    ReasonTextArea(
                        value = reasonText.value,
                        onValueChange = { reasonText.value = it.take(150) },
                        textColor = textColor,
                        placeholderColor = placeholderColor,
                        backgroundColor = inputBackground,
                        cursorColor = brandRed,
                    )
                }
            }
        }

        // The button lies outside the white content column, so it sits on the page background
        // below the form.
        ReasonNextButton(
            brandRed = brandRed,
            onClick = {
                nextStep(
                    selectedIndex = selectedIndex,
                    reasonText = reasonText,
                    onNavigate = onNavigate
                )
            },
        )
    }
}

/**
 * nextStep runs as a plain click handler, not in composition. It reads the current state values at
 * the moment of the click, so it always sees the latest selection and text.
 */
private fun nextStep(
    selectedIndex: MutableIntState,
    reasonText: MutableState<String>,
    onNavigate: (String, Map<String, Any>) -> Unit,
) {
    // For the last option the trimmed free text is the reason. For any other option the row's
    // displayed name is sent, not the short first constructor value of ReasonUiItem.
    val reason = if (selectedIndex.intValue == reasons.lastIndex) {
        reasonText.value.trim()
    } else {
        reasons[selectedIndex.intValue].name
    }

    // Only the free-text option can fail validation. With six reasons, lastIndex is 5, and text "
    // " trims to "", so a failure toast is shown and no modal opens. Preset options always pass.
    if (selectedIndex.intValue == reasons.lastIndex && reason.isBlank()) {
        Uni.showFailToast("请填写注销原因")
        return
    }

    // The modal's callback acts only when result.confirm is true, so cancelling or dismissing does
    // nothing and the user stays on this page.
    Uni.showModal(
        title = "强烈提醒",
        content = ALERT_MESSAGE,
        showCancel = true,
        cancelText = "取消",
        confirmText = "确定注销",
    ) { result: UniShowModalResult ->
        if (result.confirm) {
            // The downstream page receives the reason under the key "reason". This is either the
            // trimmed user text or a preset label.
            onNavigate(DELETE_ROUTE, mapOf("reason" to reason))
        }
    }
}

/**
 * Each row is one clickable strip 30.dp high. The click area covers the dot and the label, and the
 * inner start padding falls inside that area.
 */
@Composable
private fun ReasonItemRow(
    item: ReasonUiItem,
    selected: Boolean,
    topPadding: Dp,
    contentBackground: Color,
    itemTextColor: Color,
    borderColor: Color,
    brandRed: Color,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .padding(top = topPadding)
            .fillMaxWidth()
            .height(30.dp)
            .background(contentBackground)
            .clickable(onClick = onClick)
            .padding(start = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        ReasonRadioDot(
            selected = selected,
            contentBackground = contentBackground,
            borderColor = borderColor,
            brandRed = brandRed
        )

        Text(
            text = item.name,
            modifier = Modifier.padding(start = 10.dp),
            color = itemTextColor,
            fontSize = getDisplayService().getFontSize(15f).sp,
            textAlign = TextAlign.Start
        )
    }
}

/**
 * The dot is an 18.dp circle. When selected it is filled with brandRed and shows a white-tinted
 * check icon. When unselected it has the content background and a 1.dp border.
 */
@Composable
private fun ReasonRadioDot(
    selected: Boolean,
    contentBackground: Color,
    borderColor: Color,
    brandRed: Color,
) {
    Box(
        modifier = Modifier
            .size(18.dp)
            .clip(CircleShape)
            .background(if (selected) brandRed else contentBackground)
            .then(
                if (selected) {
                    // A selected dot adds no border, because the red fill already marks it.
                    Modifier
                } else {
                    Modifier.border(
                        width = 1.dp,
                        color = borderColor,
                        shape = CircleShape
                    )
                }
            ),
        contentAlignment = Alignment.Center
    ) {
        // The check icon is 10.dp inside the 18.dp circle and is centred by the Box's
        // contentAlignment. A null contentDescription leaves the icon out of accessibility labels.
        if (selected) {
            Image(
                painter = painterResource(R.drawable.check),
                contentDescription = null,
                modifier = Modifier.size(10.dp),
                contentScale = ContentScale.Fit,
                colorFilter = ColorFilter.tint(Color.White)
            )
        }
    }
}

/**
 * The outer Box centres an inner box that is 82% of the width and 100.dp high. The text field
 * fills that inner box, less 1.dp of padding.
 */
@Composable
private fun ReasonTextArea(
    value: String,
    onValueChange: (String) -> Unit,
    textColor: Color,
    placeholderColor: Color,
    backgroundColor: Color,
    cursorColor: Color,
) {
    Box(
        modifier = Modifier
            .padding(top = 10.dp)
            .fillMaxWidth(),
        contentAlignment = Alignment.Center
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth(0.82f)
                .height(100.dp)
                .clip(RoundedCornerShape(3.dp))
                .background(backgroundColor)
                .padding(1.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // The field is clipped and painted with the same background and corner radius as its
            // container, then padded 8.dp. Typed text therefore starts inset from the rounded
            // edge.
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                modifier = Modifier
                    .fillMaxSize()
                    .customKeyboardPan()
                    .clip(RoundedCornerShape(3.dp))
                    .background(backgroundColor)
                    .padding(8.dp),
                textStyle = TextStyle(
                    color = textColor,
                    fontSize = getDisplayService().getFontSize(15f).sp
                ),
                cursorBrush = SolidColor(cursorColor),
                decorationBox = { innerTextField ->
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.TopStart
                    ) {
                        // The placeholder shows while the value is blank, which includes text made
                        // only of spaces. In that case the placeholder and the spaces share the
                        // same area.
                        if (value.isBlank()) {
                            Text(
                                text = "注销原因",
                                color = placeholderColor,
                                fontSize = getDisplayService().getFontSize(15f).sp
                            )
                        }
                        // The inner text field is drawn after the placeholder, so the cursor and
                        // text sit on top of it.
                        innerTextField()
                    }
                }
            )
        }
    }
}

/**
 * The corner radius of 22.dp is half the 44.dp height, which gives the button fully rounded ends.
 * It spans 96% of the width, centred.
 */
@Composable
private fun ReasonNextButton(brandRed: Color, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .padding(top = 28.dp)
            .fillMaxWidth(),
        contentAlignment = Alignment.Center
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth(0.96f)
                .height(44.dp)
                .clip(RoundedCornerShape(22.dp))
                .background(brandRed)
                .clickable(onClick = onClick),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = "下一步",
                color = Color.White,
                fontSize = getDisplayService().getFontSize(16f).sp,
                fontWeight = FontWeight.Medium
            )
        }
    }
}

/**
 * This is the body text of the confirmation modal shown by nextStep before navigating.
 */
private const val ALERT_MESSAGE = "注销之后当前账号下的所有信息将被删除清空并且无法找回！请仔细检查账号下的信息是否有用并谨慎操作注销账号！注销之后若再次登录当前账号将自动成为新注册账号。确定注销吗？"

/**
 * This is the route passed to onNavigate after the user confirms.
 */
private const val DELETE_ROUTE = "pages/user/uinfo/logout/delete/delete"

/**
 * Order matters: the last entry is the one that switches on the text area and the blank-text
 * check, so a new preset reason must be added before it. Each entry's name is both the row label
 * and the value sent for preset choices.
 */
private val reasons = listOf(
    ReasonUiItem("e", "该账号不是自己注册的"),
    ReasonUiItem("d", "这是多余的账号"),
    ReasonUiItem("b", "注销后注册新的账号"),
    ReasonUiItem("f", "操作困难不会用"),
    ReasonUiItem("c", "安全及隐私顾虑"),
    ReasonUiItem("g", "其他（请注明原因）")
)
