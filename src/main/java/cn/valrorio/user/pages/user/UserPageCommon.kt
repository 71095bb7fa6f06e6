/*
 * Supplies the shared building blocks of the user-center screens: page scaffolds that put the
 * common NavBar above caller content, card sections, list, switch and check rows, buttons, an
 * input, an empty-state view, an image box and a radio dot, styled with the color constants here
 * and sized through displayService font scaling. UserScrollScaffold wraps UserSimpleScaffold, and
 * UserSwitchRow and UserCheckRow wrap UserListRow, so style changes to the inner function reach
 * the wrappers. The rest turns loosely typed server data (Map, JSONObject, JSONArray or JSON text)
 * into plain Kotlin maps, lists and scalars, falling back to defaults when a value is missing or
 * unparsable. It also converts Kotlin values back to org.json values for serializing.
 */
package cn.valrorio.user.pages.user

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.common.components.DividerLine
import cn.valrorio.common.components.Icon
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.common.services.displayService
import cn.valrorio.user.R

import coil.compose.AsyncImage

import org.json.JSONArray
import org.json.JSONObject

// 二次开发从这里改用户中心统一的背景、卡片和主按钮样式。
internal val UserPageBackgroundColor = Color(0xFFF0F0F0)
/**
 * Card surface color. It is also UserListRow's default background, so rows placed inside a
 * UserSection blend with the card.
 */
internal val UserCardBackgroundColor = Color.White
/**
 * Accent color shared by the primary button, the default right nav text, secondary button text,
 * check marks and the selected radio dot.
 */
internal val UserPrimaryColor = Color(0xFFC40000)
internal val UserTextPrimaryColor = Color(0xFF333333)
internal val UserTextSecondaryColor = Color(0xFF606060)
internal val UserTextMutedColor = Color(0xFF8B8B8B)
internal val UserDividerColor = Color(0xFFDCDCDC)

// 用户中心普通页面骨架。
// 需要新增页面时，优先复用这个骨架，只替换中间内容。
// 二次开发修改点：二级页统一导航样式、页面背景、键盘避让规则。
// 如果要改的是页面内部业务和接口，不需要往这里加逻辑。
// 导航栏颜色、右侧按钮和返回确认/保存会透传给 NavBar，
// 用户中心具体业务页面不要自己绕过该骨架重复实现一套导航栏。
@Composable
fun UserSimpleScaffold(
    title: String,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    backgroundColor: Color = UserPageBackgroundColor,
    navBackgroundColor: Color = Color.Unspecified,
    navTitleColor: Color = Color.Unspecified,
    navBackIconColor: Color = Color.Unspecified,
    rightText: String = "",
    rightTextColor: Color = UserPrimaryColor,
    onRightClick: (() -> Unit)? = null,
    confirmUnsavedChanges: Boolean = false,
    onSaveUnsavedChanges: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit
) {
    // fillMaxSize gives the content lambda the full screen height, which lets UserScrollScaffold
    // claim the space under the nav bar with weight(1f).
    Column(
        modifier = modifier
            .fillMaxSize()
            .customKeyboardPan()
            .background(backgroundColor),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // NavBar is always the first child, so content starts directly below it. The
        // Color.Unspecified defaults are passed on unchanged for NavBar to interpret.
        NavBar(
            title = title,
            navBackgroundColor = navBackgroundColor,
            titleColor = navTitleColor,
            backIconColor = navBackIconColor,
            rightText = rightText,
            rightTextColor = rightTextColor,
            onBackClick = onBack,
            onRightClick = onRightClick,
            confirmUnsavedChanges = confirmUnsavedChanges,
            onSaveUnsavedChanges = onSaveUnsavedChanges
        )
        // content runs in this Column's ColumnScope, so callers can use weight to take the height
        // left under the nav bar.
        content()
    }
}

// 二次开发从这里改内容页默认滚动区。
// 正文区域需要纵向滚动时直接复用这里，省掉每个页面都自己写一遍 verticalScroll。
@Composable
fun UserScrollScaffold(
    title: String,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    backgroundColor: Color = UserPageBackgroundColor,
    navBackgroundColor: Color = Color.Unspecified,
    navTitleColor: Color = Color.Unspecified,
    navBackIconColor: Color = Color.Unspecified,
    rightText: String = "",
    rightTextColor: Color = UserPrimaryColor,
    onRightClick: (() -> Unit)? = null,
    contentPadding: PaddingValues = PaddingValues(bottom = 20.dp),
    content: @Composable ColumnScope.() -> Unit
) {
    // Only the listed nav options are forwarded. The unsaved-changes options are not exposed here,
    // so they keep UserSimpleScaffold's defaults of false and null.
    UserSimpleScaffold(
        title = title,
        onBack = onBack,
        modifier = modifier,
        backgroundColor = backgroundColor,
        navBackgroundColor = navBackgroundColor,
        navTitleColor = navTitleColor,
        navBackIconColor = navBackIconColor,
        rightText = rightText,
        rightTextColor = rightTextColor,
        onRightClick = onRightClick
    ) {
        // weight(1f) makes this area exactly the height left under the nav bar, so the bar stays
        // fixed while only this column scrolls. Padding comes after verticalScroll, so
        // contentPadding sits inside the scrolled content. For example, the default 20dp bottom
        // gap appears after the last item rather than staying pinned.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(contentPadding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            content()
        }
    }
}

// 二次开发优先从这里改卡片样式。
// 二次开发修改点：用户中心统一卡片圆角、背景、顶部留白。
// 页面专属间距仍然应该在各自页面里处理。
@Composable
fun UserSection(
    modifier: Modifier = Modifier,
    top: Dp = 5.dp,
    cornerRadius: Dp = 0.dp,
    backgroundColor: Color = UserCardBackgroundColor,
    content: @Composable ColumnScope.() -> Unit
) {
    // Top padding is applied before clip and background, so the top gap (5dp by default) stays
    // outside the card and shows the page background. The default 0dp corner radius gives square
    // cards.
    Column(
        modifier = modifier
            .padding(top = top)
            .fillMaxWidth()
            .clip(RoundedCornerShape(cornerRadius))
            .background(backgroundColor),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        content()
    }
}

// 二次开发从这里改统一列表行样式。
// 常见修改点：左右内边距、行高、箭头显示、分隔线显示、右侧值颜色。
// 二次开发修改点：用户中心统一列表行。
// “箭头行/信息行”都优先走这里。
@Composable
fun UserListRow(
    title: String,
    modifier: Modifier = Modifier,
    subtitle: String = "",
    value: String = "",
    height: Dp = 55.dp,
    showArrow: Boolean = true,
    showDivider: Boolean = true,
    backgroundColor: Color = UserCardBackgroundColor,
    titleColor: Color = UserTextPrimaryColor,
    subtitleColor: Color = UserTextMutedColor,
    valueColor: Color = UserTextMutedColor,
    arrowColor: Color = UserTextMutedColor,
    dividerColor: Color = Color.Unspecified,
    leading: (@Composable () -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
    onClick: (() -> Unit)? = null
) {
    // clickable is added only when onClick is non-null, so informational rows take no taps and
    // show no ripple. It wraps both the row and the divider, so the divider strip is tappable too.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(backgroundColor)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // height is fixed, not a minimum. With the default 55dp, a row that has a subtitle must
        // fit the title, a 4dp gap and the subtitle inside it.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(height)
                .padding(horizontal = 15.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The 10dp gap is added only when leading content is supplied, so rows without it
            // start at the 15dp padding.
            leading?.let {
                it()
                Spacer(modifier = Modifier.width(10.dp))
            }
            // weight(1f) lets the text column take whatever width leading, value and trailing
            // leave, since those are measured first. Long titles therefore ellipsize on one line
            // instead of pushing the value off screen.
            Column(
                modifier = Modifier.weight(1f)
            ) {
                Text(
                    text = title,
                    color = titleColor,
                    fontSize = displayService.getFontSize(15f).sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                // isNotBlank also skips whitespace-only subtitles, so passing " " behaves like the
                // empty default.
                if (subtitle.isNotBlank()) {
                    Text(
                        text = subtitle,
                        modifier = Modifier.padding(top = 4.dp),
                        color = subtitleColor,
                        fontSize = displayService.getFontSize(12f).sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }
            }
            // The value is shown only when it is not blank. It is also limited to one line and
            // ellipsized, but it has no weight, so a long value takes width from the title column.
            if (value.isNotBlank()) {
                Text(
                    text = value,
                    modifier = Modifier.padding(start = 8.dp),
                    color = valueColor,
                    fontSize = displayService.getFontSize(14f).sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    textAlign = TextAlign.End
                )
            }
            // trailing takes precedence over showArrow. When both are set only trailing is drawn,
            // so a row never shows a custom widget and the arrow together.
            if (trailing != null) {
                Spacer(modifier = Modifier.width(8.dp))
                trailing()
            } else if (showArrow) {
                Spacer(modifier = Modifier.width(8.dp))
                // The arrow is a glyph drawn through the shared Icon component, tinted with
                // arrowColor.
                Icon(
                    symbol = "\uEAC3",
                    iconSize = 14f,
                    iconColor = arrowColor
                )
            }
        }
        // The divider sits below the fixed-height Row, so it adds to the row's total height. It is
        // indented 15dp to line up with the text, and bgColor matches the row so the indent does
        // not show a different color.
        if (showDivider) {
            DividerLine(
                paddingLeft = 15.dp,
                dividerColor = dividerColor,
                bgColor = backgroundColor
            )
        }
    }
}

// 二次开发修改点：用户中心统一开关行。
@Composable
internal fun UserSwitchRow(
    title: String,
    checked: Boolean,
    modifier: Modifier = Modifier,
    subtitle: String = "",
    showDivider: Boolean = true,
    onCheckedChange: (Boolean) -> Unit
) {
    // Both the row tap and the Switch report the negation of checked. The row keeps no state, so
    // the caller must pass the new value back through checked, or the switch returns to its old
    // position.
    UserListRow(
        title = title,
        subtitle = subtitle,
        showArrow = false,
        showDivider = showDivider,
        modifier = modifier,
        trailing = {
            Switch(
                checked = checked,
                onCheckedChange = onCheckedChange
            )
        },
        onClick = { onCheckedChange(!checked) }
    )
}

// 二次开发修改点：用户中心统一选中态列表行。
@Composable
internal fun UserCheckRow(
    title: String,
    checked: Boolean,
    modifier: Modifier = Modifier,
    subtitle: String = "",
    showDivider: Boolean = true,
    leading: (@Composable () -> Unit)? = null,
    onClick: () -> Unit
) {
    // trailing is always non-null here, so the arrow is suppressed even when unchecked. An
    // unchecked row still gets the 8dp spacer with an empty trailing slot.
    UserListRow(
        title = title,
        subtitle = subtitle,
        showArrow = false,
        showDivider = showDivider,
        modifier = modifier,
        leading = leading,
        trailing = {
            if (checked) {
                Icon(
                    symbol = "\uEA80",
                    iconSize = 18f,
                    iconColor = UserPrimaryColor
                )
            }
        },
        onClick = onClick
    )
}

// 二次开发从这里改统一主按钮高度、圆角和文字颜色。
// 页面底部主按钮优先复用它，避免每个模块都自己定义 44dp 圆角按钮。
@Composable
fun UserPrimaryButton(
    text: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit
) {
    // The 22dp corner radius is half the 44dp height, which gives fully rounded ends, so keep the
    // two in step. The label color is fixed to white rather than taken from the button's content
    // color, so it stays white when the button is disabled.
    Button(
        onClick = onClick,
        modifier = modifier
            .fillMaxWidth()
            .height(44.dp),
        enabled = enabled,
        shape = RoundedCornerShape(22.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = UserPrimaryColor,
            disabledContainerColor = Color(0xFFE0A0A0)
        )
    ) {
        Text(
            text = text,
            color = Color.White,
            fontSize = displayService.getFontSize(16f).sp,
            fontWeight = FontWeight.Medium
        )
    }
}

// 二次开发修改点：用户中心统一次按钮。
// “清空/取消”这类弱强调按钮直接复用这里。
@Composable
internal fun UserSecondaryButton(
    text: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // Height is fixed at 40dp but width is not filled, so the button hugs its text unless the
    // caller's modifier widens it.
    TextButton(
        onClick = onClick,
        modifier = modifier.height(40.dp)
    ) {
        Text(
            text = text,
            color = UserPrimaryColor,
            fontSize = displayService.getFontSize(15f).sp
        )
    }
}

// 二次开发从这里改用户中心输入框的基础表现。
// 常见修改点：标签样式、单行/多行默认行为、最小最大行数。
// 二次开发修改点：用户中心统一输入框基础样式。
@Composable
fun UserTextInput(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    singleLine: Boolean = true,
    minLines: Int = 1,
    maxLines: Int = if (singleLine) 1 else 5
) {
    // maxLines defaults to 1 for single-line fields and 5 otherwise. Compose requires minLines <=
    // maxLines, so a multi-line caller asking for more than 5 minLines must raise maxLines as
    // well.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.fillMaxWidth(),
        label = { Text(label) },
        singleLine = singleLine,
        minLines = minLines,
        maxLines = maxLines
    )
}

// 二次开发可从这里改空状态占位样式。
// 页面没有自己的空态需求时，优先复用它避免每个列表页重复写 empty UI。
@Composable
fun UserEmptyView(
    text: String,
    modifier: Modifier = Modifier
) {
    // Content is placed 60dp below the top of the area it is given, not centered vertically.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(top = 60.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // A null contentDescription marks the illustration as decorative. The text below carries
        // the meaning.
        Image(
            painter = painterResource(id = R.drawable.no_info),
            contentDescription = null,
            modifier = Modifier.size(92.dp),
            contentScale = ContentScale.Fit
        )
        Text(
            text = text,
            modifier = Modifier.padding(top = 12.dp),
            color = UserTextMutedColor,
            fontSize = displayService.getFontSize(14f).sp
        )
    }
}

// 二次开发可从这里改图片占位框的壳子样式。
// 常见修改点：圆角、背景色、点击形态、占位图大小。
// 二次开发修改点：用户中心图片占位/上传区壳子。
// 具体图片来自哪里由页面决定，但这层壳子负责统一圆角、背景和占位展示。
@Composable
fun UserImageBox(
    url: String,
    modifier: Modifier = Modifier,
    placeholderRes: Int = R.drawable.upload_img,
    onClick: (() -> Unit)? = null
) {
    // Clip comes before background and clickable, so both the gray fill and the ripple follow the
    // 6dp corners. The box has no size of its own, so the caller's modifier must size it, because
    // AsyncImage fills it.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(6.dp))
            .background(Color(0xFFF7F7F7))
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier),
        contentAlignment = Alignment.Center
    ) {
        // A blank url, including whitespace only, shows the 38dp placeholder centered. Any other
        // text goes to Coil as the model, and since no error painter is set, a failed load leaves
        // just the gray box.
        if (url.isBlank()) {
            Image(
                painter = painterResource(id = placeholderRes),
                contentDescription = null,
                modifier = Modifier.size(38.dp),
                contentScale = ContentScale.Fit
            )
        } else {
            AsyncImage(
                model = url,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        }
    }
}

// 二次开发可从这里改统一的选中点和非选中点样式。
// 二次开发修改点：用户中心统一单选点样式。
// 需要改应用内所有单选圆点样式时，从这里入手最省事。
@Composable
fun UserRadioDot(selected: Boolean) {
    // Fixed at 18dp. Selected dots fill with the accent color and draw the shared check glyph in
    // white at size 10f. Unselected dots are plain white.
    Box(
        modifier = Modifier
            .size(18.dp)
            .clip(CircleShape)
            .background(if (selected) UserPrimaryColor else Color.White),
        contentAlignment = Alignment.Center
    ) {
        if (selected) {
            Icon(
                symbol = "\uEA80",
                iconSize = 10f,
                iconColor = Color.White
            )
        } else {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .clip(CircleShape)
                    .background(Color.Transparent)
            )
        }
    }
}

// 二次开发可从这里改标签复选行样式。
// 适合横向排布的勾选项，不要把业务逻辑塞进这里。
// 二次开发修改点：用户中心统一“文案 + 选择框”行。
// 只负责横向展示和点击切换，不负责条款内容本身。
@Composable
fun UserLabeledCheckbox(
    text: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit
) {
    // The row click and the Checkbox both report the negated value, so tapping the text also
    // toggles. clickable comes before the vertical padding, so the 8dp strips are part of the tap
    // area.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onCheckedChange(!checked) }
            .padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Checkbox(
            checked = checked,
            onCheckedChange = onCheckedChange
        )
        Text(
            text = text,
            color = UserTextPrimaryColor,
            fontSize = displayService.getFontSize(14f).sp
        )
    }
}

// 二次开发修改点：用户中心统一简单信息卡。
// 某些页面只需要“带标题和几行内容的小卡片”时，直接复用这里，
// 不要再在页面里手写一套白底圆角容器。
@Composable
fun UserSimpleCard(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(UserCardBackgroundColor)
            .padding(15.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start
    ) {
        content()
    }
}

// 二次开发修改点：用户中心统一接口返回帮助层。
// 不确定后端返回 code/status、msg/message、字符串 JSON 还是数值字符串时，
// 优先从这里判断；页面自己不要重新补一套 map 解析。
internal fun Map<String, *>.userResponseCode(): Int {
    // code is read first, and status is used only when code is missing or unparsable, because the
    // status result is passed as the default. For example, {code:"200"} gives 200, {status:1}
    // gives 1, {code:"ok", status:0} gives 0, and neither key gives 0.
    return get("code").asIntValue(get("status").asIntValue())
}

/**
 * Uses msg unless it is blank, then message, then defaultValue. A msg of only spaces, or JSON null
 * (which asTextValue turns into empty text), counts as missing.
 */
internal fun Map<String, *>.userResponseMessage(defaultValue: String = ""): String {
    return get("msg").asTextValue()
        .ifBlank { get("message").asTextValue().ifBlank { defaultValue } }
}

/**
 * Returns null when the key is absent or its value cannot be read as a map. A string value is
 * parsed as a JSON object.
 */
internal fun Map<String, *>.userMapValue(key: String): Map<String, Any?>? {
    return get(key).asMapValue()
}

/**
 * Never null: a missing or unparsable value gives an empty list.
 */
internal fun Map<String, *>.userListValue(key: String): List<Map<String, Any?>> {
    return get(key).asMapListValue()
}

// 二次开发修改点：用户中心统一的松散类型字段转字符串。
// 字段到底是字符串、数字还是布尔，只要想拿统一语义值，
// 就从这里往下走，不要每个页面自己写 toString + "null" 的兜底。
internal fun Any?.asTextValue(defaultValue: String = ""): String {
    // JSONObject.NULL is org.json's JSON-null sentinel. Checking for it keeps it from turning into
    // the text "null". Maps, lists and other objects fall to toString, so their text is whatever
    // their own toString returns.
    return when (this) {
        null -> defaultValue
        JSONObject.NULL -> defaultValue
        is String -> this
        is Number -> toString()
        is Boolean -> toString()
        else -> toString()
    }
}

/**
 * Trims after the default is applied, so a default made of spaces also comes back trimmed.
 */
internal fun Any?.asTrimmedText(defaultValue: String = ""): String {
    return asTextValue(defaultValue).trim()
}

/**
 * toInt truncates numbers, so 3.9 gives 3, and a Long outside the Int range keeps only its low 32
 * bits. Strings must be plain integers: "3.9" or " 3" fall back to defaultValue. true gives 1,
 * false gives 0, and null or JSON null give the default.
 */
internal fun Any?.asIntValue(defaultValue: Int = 0): Int {
    return when (this) {
        is Number -> toInt()
        is String -> toIntOrNull() ?: defaultValue
        is Boolean -> if (this) 1 else 0
        else -> defaultValue
    }
}

/**
 * Same rules as asIntValue but with Long range, so a numeric string such as "10000000000" is kept
 * rather than falling back.
 */
internal fun Any?.asLongValue(defaultValue: Long = 0L): Long {
    return when (this) {
        is Number -> toLong()
        is String -> toLongOrNull() ?: defaultValue
        is Boolean -> if (this) 1L else 0L
        else -> defaultValue
    }
}

/**
 * String parsing accepts decimal and exponent forms, so "1e3" gives 1000.0. Unparsable text gives
 * defaultValue.
 */
internal fun Any?.asDoubleValue(defaultValue: Double = 0.0): Double {
    return when (this) {
        is Number -> toDouble()
        is String -> toDoubleOrNull() ?: defaultValue
        is Boolean -> if (this) 1.0 else 0.0
        else -> defaultValue
    }
}

/**
 * Numbers go through toInt first, so 0.5 truncates to 0 and counts as false. Strings are trimmed
 * and lowercased, then matched against two fixed lists. A blank string is false, while text in
 * neither list, such as "2", returns defaultValue.
 */
internal fun Any?.asBooleanValue(defaultValue: Boolean = false): Boolean {
    return when (this) {
        is Boolean -> this
        is Number -> toInt() != 0
        is String -> when (trim().lowercase()) {
            "1", "true", "yes", "open", "on", "有效", "已开通" -> true
            "0", "false", "no", "close", "off", "" -> false
            else -> defaultValue
        }
        else -> defaultValue
    }
}

// 二次开发修改点：用户中心统一单个 JSON 节点 -> Map。
// 页面碰到 Map/JSONObject/字符串 JSON 混着来时，优先走这里。
internal fun Any?.asMapValue(): Map<String, Any?>? {
    // Every branch builds a fresh map with String keys. Null keys are dropped and other keys go
    // through toString, so Int key 1 and String key "1" collide and the later entry wins. Nested
    // JSONObject or JSONArray values are normalized, but nested Maps and Lists are kept as they
    // are. Text that is not a JSON object gives null.
    return when (this) {
        is Map<*, *> -> buildMap {
            this@asMapValue.forEach { (key, value) ->
                if (key != null) put(key.toString(), normalizeJsonLikeValue(value))
            }
        }
        is JSONObject -> toMapValue()
        is String -> runCatching { JSONObject(this).toMapValue() }.getOrNull()
        else -> null
    }
}

// 二次开发修改点：用户中心统一节点列表 -> List<Map>。
// 期望是对象数组，但后端可能混入字符串 JSON/空值的地方，
// 优先从这里进，不要每个页面自己 mapNotNull + 手解析。
internal fun Any?.asMapListValue(): List<Map<String, Any?>> {
    // Elements that cannot become maps are dropped, so [{a:1}, "x", null] gives one map. A lone
    // JSONObject is wrapped into a one-item list, but a lone Map is not and gives an empty list. A
    // string holding a single JSON object gives a one-item list.
    return when (this) {
        null -> emptyList()
        is List<*> -> mapNotNull { it.asMapValue() }
        is Array<*> -> mapNotNull { it.asMapValue() }
        is JSONArray -> buildList {
            // opt reads each index without throwing, and elements that are not objects are
            // skipped.
            for (index in 0 until length()) {
                opt(index).asMapValue()?.let(::add)
            }
        }
        is JSONObject -> listOf(toMapValue())
        is String -> parseStringListOrMapList(this).second
        else -> emptyList()
    }
}

// 二次开发修改点：用户中心统一节点列表 -> List<String>。
// 需要普通字符串列表的位置，优先直接走这里。
internal fun Any?.asTextListValue(): List<String> {
    // Elements are converted, never dropped, so the list length is kept: [1, null, "a"] gives
    // ["1", "", "a"]. A string holding a single JSON object, rather than an array, gives an empty
    // list.
    return when (this) {
        null -> emptyList()
        is List<*> -> map { it.asTextValue() }
        is Array<*> -> map { it.asTextValue() }
        is JSONArray -> buildList {
            for (index in 0 until length()) {
                add(opt(index).asTextValue())
            }
        }
        is String -> parseStringListOrMapList(this).first
        else -> emptyList()
    }
}

/**
 * opt reads each listed key without throwing. mutableMapOf keeps insertion order, so the result
 * follows the order that keys() yields.
 */
internal fun JSONObject.toMapValue(): Map<String, Any?> {
    val map = mutableMapOf<String, Any?>()
    val iterator = keys()
    while (iterator.hasNext()) {
        val key = iterator.next()
        map[key] = normalizeJsonLikeValue(opt(key))
    }
    return map
}

/**
 * Recursively turns JSONObject into Map, JSONArray into List and JSON null into Kotlin null.
 * Everything else, including Maps and Lists already in Kotlin form, is returned unchanged.
 */
internal fun normalizeJsonLikeValue(value: Any?): Any? {
    return when (value) {
        null -> null
        JSONObject.NULL -> null
        is JSONObject -> value.toMapValue()
        is JSONArray -> buildList {
            for (index in 0 until value.length()) {
                add(normalizeJsonLikeValue(value.opt(index)))
            }
        }
        else -> value
    }
}

/**
 * Values are first converted recursively by toJsonCompatibleMap, so nested Kotlin maps, lists and
 * arrays are written as JSON objects and arrays.
 */
internal fun jsonObjectString(map: Map<String, Any?>): String {
    return JSONObject(toJsonCompatibleMap(map)).toString()
}

/**
 * The list goes to the JSONArray constructor as given, without a toJsonCompatibleValue step.
 */
internal fun jsonArrayString(list: List<Any?>): String {
    return JSONArray(list).toString()
}

/**
 * Only the top level is copied here. Nesting is handled inside toJsonCompatibleValue.
 */
internal fun toJsonCompatibleMap(map: Map<String, Any?>): Map<String, Any?> {
    return map.mapValues { (_, value) -> toJsonCompatibleValue(value) }
}

/**
 * Maps become JSONObject (keys stringified, null keys dropped), and Lists and Arrays become
 * JSONArray, each converted recursively. Boolean, Number and String pass through, and null becomes
 * JSONObject.NULL. Any other object, including an existing JSONObject or JSONArray, which is not a
 * Kotlin Map or List, falls to toString and is embedded as a JSON string.
 */
internal fun toJsonCompatibleValue(value: Any?): Any? {
    return when (value) {
        null -> JSONObject.NULL
        is Map<*, *> -> JSONObject(
            buildMap {
                value.forEach { (key, item) ->
                    if (key != null) put(key.toString(), toJsonCompatibleValue(item))
                }
            }
        )
        is List<*> -> JSONArray(buildList {
            value.forEach { add(toJsonCompatibleValue(it)) }
        })
        is Array<*> -> JSONArray(buildList {
            value.forEach { add(toJsonCompatibleValue(it)) }
        })
        is Boolean, is Number, is String -> value
        else -> value.toString()
    }
}

/**
 * Parses the text as a JSON array and returns both views: the text of every element, and the
 * elements that are objects. Callers pick first or second. If the text is not an array it is tried
 * as one object, which gives no strings and a one-map list. Anything else gives two empty lists.
 * For example, [{"a":1},"x"] gives strings ["{a=1}", "x"] and one map.
 */
private fun parseStringListOrMapList(text: String): Pair<List<String>, List<Map<String, Any?>>> {
    val json = text.trim()
    // The literal "null" is checked along with blank, so JSON null text gives empty results
    // without attempting a parse.
    if (json.isBlank() || json == "null") return emptyList<String>() to emptyList()
    return runCatching {
        val array = JSONArray(json)
        val values = mutableListOf<String>()
        val maps = mutableListOf<Map<String, Any?>>()
        for (index in 0 until array.length()) {
            // Normalizing first turns an object element into a Map, so asTextValue gives Map-style
            // text and asMapValue takes the Map branch.
            val value = normalizeJsonLikeValue(array.opt(index))
            values.add(value.asTextValue())
            value.asMapValue()?.let(maps::add)
        }
        values to maps
    }.getOrElse {
        // Reached when the array parse throws. A failed object parse also ends in empty lists
        // instead of an exception.
        val map = runCatching { JSONObject(json).toMapValue() }.getOrNull()
        emptyList<String>() to if (map != null) listOf(map) else emptyList()
    }
}

// Function forms of the helpers above, for the pages that call them as userResponseCode(res).
@JvmName("userResponseCodeOf") internal fun userResponseCode(response: Map<String, *>): Int = response.userResponseCode()
/**
 * Each wrapper has its own JvmName because the extension with the same name compiles to a static
 * method that takes the receiver as its first parameter, which would otherwise clash with this
 * signature.
 */
@JvmName("userResponseMessageOf") internal fun userResponseMessage(response: Map<String, *>, defaultValue: String = ""): String = response.userResponseMessage(defaultValue)
@JvmName("userListValueOf") internal fun userListValue(response: Map<String, *>, key: String): List<Map<String, Any?>> = response.userListValue(key)
@JvmName("asTextValueOf") internal fun asTextValue(value: Any?, defaultValue: String = ""): String = value.asTextValue(defaultValue)
@JvmName("asIntValueOf") internal fun asIntValue(value: Any?, defaultValue: Int = 0): Int = value.asIntValue(defaultValue)
@JvmName("asLongValueOf") internal fun asLongValue(value: Any?, defaultValue: Long = 0L): Long = value.asLongValue(defaultValue)
@JvmName("asBooleanValueOf") internal fun asBooleanValue(value: Any?, defaultValue: Boolean = false): Boolean = value.asBooleanValue(defaultValue)
@JvmName("asMapValueOf") internal fun asMapValue(value: Any?): Map<String, Any?>? = value.asMapValue()
@JvmName("asTextListValueOf") internal fun asTextListValue(value: Any?): List<String> = value.asTextListValue()
@JvmName("userMapValueOf") internal fun userMapValue(response: Map<String, *>, key: String): Map<String, Any?>? = response.userMapValue(key)
@JvmName("asMapListValueOf") internal fun asMapListValue(value: Any?): List<Map<String, Any?>> = value.asMapListValue()
