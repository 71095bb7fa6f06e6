/*
 * Renders a share-car editor: a car image beside an editable car caption, a large editable
 * introduction box, and rows of bordered action buttons. The page entry point unpacks a loosely
 * typed params map into text state, optional change listeners and click callbacks, then hands them
 * to the stateless component, which caps input length before reporting a change. Local state holds
 * the current text, so edits appear even when the caller passes no listener, and that state is
 * rebuilt whenever a different params map arrives. Private helpers coerce map values into strings,
 * click actions and image models, and build the styled fields and buttons.
 */
package cn.valrorio.shop.pages.shop.share.car.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.shop.R
import coil.compose.AsyncImage

@Composable
fun ShopShareCarComponentsLinkPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    // Keyed on params, so a new map instance resets both texts from the map and discards local
    // edits, while recompositions with the same map keep them. A missing or unsupported value
    // starts as "" through asString.
    val carTextState = remember(params) { mutableStateOf(asString(params["carText"])) }
    val introduceTextState = remember(params) { mutableStateOf(asString(params["introduceText"])) }
    // A value that is not a one-argument function becomes null, and edits then only update the
    // local state.
    val onCarTextChange = params["onCarTextChange"] as? ((String) -> Unit)
    val onIntroduceTextChange = params["onIntroduceTextChange"] as? ((String) -> Unit)

    // The component resolves this model again, which returns an already resolved value unchanged.
    val carImage = resolveImageModel(params["carImage"])
    val carText = carTextState.value
    val introduceText = introduceTextState.value

    // Each text callback stores the value locally first, so the field redraws with it, and then
    // forwards it to the caller's listener if one was given. The value arriving here has already
    // been truncated by the component.
    ShareCarLinkComponent(
        carImage = carImage,
        carText = carText,
        introduceText = introduceText,
        onCarTextChange = { value ->
            carTextState.value = value
            onCarTextChange?.invoke(value)
        },
        onIntroduceTextChange = { value ->
            introduceTextState.value = value
            onIntroduceTextChange?.invoke(value)
        },
        onFuzzyPriceClick = asClickAction(params["onFuzzyPriceClick"]),
        onSwitchCarTextClick = asClickAction(params["onSwitchCarTextClick"]),
        onCustomFrontClick = asClickAction(params["onCustomFrontClick"]),
        onCustomTailClick = asClickAction(params["onCustomTailClick"]),
        onCustomFrontLongPress = asClickAction(params["onCustomFrontLongPress"]),
        onCustomTailLongPress = asClickAction(params["onCustomTailLongPress"]),
        onSwitchIntroduceClick = asClickAction(params["onSwitchIntroduceClick"]),
        onCopyIntroduceClick = asClickAction(params["onCopyIntroduceClick"])
    )
}

/**
 * Shows exactly the carText and introduceText it is given, so typing changes nothing on screen
 * unless the caller feeds the reported value back in. Pasting 150 characters into the caption, for
 * example, reports only the first 100.
 */
@Composable
fun ShareCarLinkComponent(
    carImage: Any? = R.drawable.empty,
    carText: String = "",
    introduceText: String = "",
    modifier: Modifier = Modifier,
    onCarTextChange: (String) -> Unit = {},
    onIntroduceTextChange: (String) -> Unit = {},
    onFuzzyPriceClick: () -> Unit = {},
    onSwitchCarTextClick: () -> Unit = {},
    onCustomFrontClick: () -> Unit = {},
    onCustomTailClick: () -> Unit = {},
    onCustomFrontLongPress: () -> Unit = {},
    onCustomTailLongPress: () -> Unit = {},
    onSwitchIntroduceClick: () -> Unit = {},
    onCopyIntroduceClick: () -> Unit = {}
) {
    // Input is truncated before being passed on
    val handleCarTextChange = remember(onCarTextChange) {
        { value: String -> onCarTextChange(value.take(100)) }
    }
    // Rebuilt whenever the callback instance changes. A 2500-character paste reaches
    // onIntroduceTextChange as its first 2000 characters.
    val handleIntroduceTextChange = remember(onIntroduceTextChange) {
        { value: String -> onIntroduceTextChange(value.take(2000)) }
    }
    Column(
        modifier = modifier
            .fillMaxWidth(),
        horizontalAlignment = Alignment.Start
    ) {
        // Padding comes before clip and background, so the 15dp margin stays outside the grey
        // rounded strip, which is fixed at 60dp tall.
        Row(
            modifier = Modifier
                .padding(start = 15.dp, top = 15.dp, end = 15.dp, bottom = 0.dp)
                .fillMaxWidth()
                .height(60.dp)
                .clip(RoundedCornerShape(4.dp))
                .background(colorResource(R.color.color_F0F0F0)),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Placeholder, error and fallback all use the same empty drawable, so loading, a
            // failed load and a null model look alike.
            AsyncImage(
                model = resolveImageModel(carImage),
                contentDescription = null,
                modifier = Modifier
                    .padding(start = 10.dp)
                    .size(40.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .background(colorResource(R.color.color_FFFFFF)),
                placeholder = painterResource(R.drawable.empty),
                error = painterResource(R.drawable.empty),
                fallback = painterResource(R.drawable.empty),
                contentScale = ContentScale.Crop
            )
            // weight(1f) gives the caption the width left after the image. The height is fixed at
            // 40dp, and the field is limited to two lines.
            LinkTextField(
                value = carText,
                onValueChange = handleCarTextChange,
                placeholder = "车辆文案...",
                fontSize = 14f,
                lineHeight = 18f,
                minLines = 1,
                maxLines = 2,
                textColorRes = R.color.color_000000,
                modifier = Modifier
                    .weight(1f)
                    .height(40.dp)
                    .padding(
                        start = 10.dp,
                        top = 0.dp,
                        end = 12.dp,
                        bottom = 0.dp
                    )
            )
        }

        // Arrangement.End pushes both buttons to the right edge, and only the second gets start
        // padding, which puts 10dp between them.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 15.dp, top = 10.dp, end = 15.dp, bottom = 0.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically
        ) {
            LinkActionButton(
                text = "模糊标价",
                onClick = onFuzzyPriceClick
            )
            LinkActionButton(
                text = "更换文案",
                modifier = Modifier.padding(start = 10.dp),
                onClick = onSwitchCarTextClick
            )
        }

        // The box sits 60dp below the caption buttons and grows past 225dp with content. The field
        // inside has the same minimum height, so the editable area covers the whole box.
        Column(
            modifier = Modifier
                .padding(start = 15.dp, top = 60.dp, end = 15.dp, bottom = 0.dp)
                .fillMaxWidth()
                .heightIn(min = 225.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(colorResource(R.color.color_F0F0F0)),
            horizontalAlignment = Alignment.Start
        ) {
            // maxLines of Int.MAX_VALUE leaves the introduction without a line limit, so only the
            // 2000-character cap bounds it.
            LinkTextField(
                value = introduceText,
                onValueChange = handleIntroduceTextChange,
                placeholder = "填写车辆介绍...",
                fontSize = 13f,
                lineHeight = 18f,
                minLines = 1,
                maxLines = Int.MAX_VALUE,
                textColorRes = R.color.color_333333,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 225.dp)
                    .padding(start = 10.dp, top = 8.dp, end = 10.dp, bottom = 8.dp)
            )
        }

        // Bottom alignment lines the groups up by their hint line. Groups without a hint still
        // reserve that line through the invisible "-" text, so their buttons stay level with the
        // others.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 15.dp, top = 14.dp, end = 15.dp, bottom = 0.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Bottom
        ) {
            LinkActionGroup(
                text = "自定义首段",
                hint = "长按自定义模板",
                onClick = onCustomFrontClick,
                onLongClick = onCustomFrontLongPress
            )
            LinkActionGroup(
                text = "自定义尾段",
                modifier = Modifier.padding(start = 10.dp),
                hint = "长按自定义模板",
                onClick = onCustomTailClick,
                onLongClick = onCustomTailLongPress
            )
            // No long-press handler is passed, so LinkActionButton uses a plain clickable here and
            // in the next group.
            LinkActionGroup(
                text = "更换文案",
                modifier = Modifier.padding(start = 10.dp),
                onClick = onSwitchIntroduceClick
            )
            LinkActionGroup(
                text = "复制文案",
                modifier = Modifier.padding(start = 10.dp),
                onClick = onCopyIntroduceClick
            )
        }
    }
}

/**
 * Numbers and Booleans become their toString form, for example 42 to "42" and true to "true". Any
 * other type, such as a list, yields defaultValue rather than its string form.
 */
private fun asString(value: Any?, defaultValue: String = ""): String {
    return when (value) {
        null -> defaultValue
        is String -> value
        is Number -> value.toString()
        is Boolean -> value.toString()
        else -> defaultValue
    }
}

/**
 * A value that is not a zero-argument function, including a missing key, becomes an empty lambda,
 * so that button does nothing instead of failing.
 */
private fun asClickAction(value: Any?): () -> Unit {
    return value as? (() -> Unit) ?: {}
}

/**
 * Null and blank strings map to the empty drawable, for example "  " becomes R.drawable.empty. Any
 * other value, such as a non-blank URL string or a resource id, is returned unchanged for
 * AsyncImage to load.
 */
private fun resolveImageModel(value: Any?): Any? {
    if (value == null) return R.drawable.empty
    if (value is String) {
        return if (value.isBlank()) R.drawable.empty else value
    }
    return value
}

/**
 * Sizes arrive as raw floats and pass through getFontSize before the sp conversion. The
 * placeholder is scaled the same way as the typed text, so the two match.
 */
@Composable
private fun LinkTextField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    fontSize: Float,
    lineHeight: Float,
    minLines: Int,
    maxLines: Int,
    textColorRes: Int,
    modifier: Modifier = Modifier
) {
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        readOnly = false,
        textStyle = TextStyle(
            color = colorResource(textColorRes),
            fontSize = getDisplayService().getFontSize(fontSize).sp,
            lineHeight = getDisplayService().getFontSize(lineHeight).sp
        ),
        singleLine = false,
        maxLines = maxLines,
        minLines = minLines,
        cursorBrush = SolidColor(colorResource(R.color.color_C40000)),
        decorationBox = { innerTextField ->
            Box(modifier = Modifier.fillMaxWidth()) {
                // isBlank means a whitespace-only value still shows the placeholder underneath it.
                // The placeholder is cut to one line with an ellipsis, even in multi-line fields.
                if (value.isBlank()) {
                    Text(
                        text = placeholder,
                        color = colorResource(R.color.color_A9A9A9),
                        fontSize = getDisplayService().getFontSize(fontSize).sp,
                        lineHeight = getDisplayService().getFontSize(lineHeight).sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }
                // Drawn after the placeholder so the real text and cursor sit on top of it.
                innerTextField()
            }
        }
    )
}

/**
 * Stacks a button above a small 10-size hint line. The default hint "-" keeps the line's height
 * without showing text.
 */
@Composable
private fun LinkActionGroup(
    text: String,
    modifier: Modifier = Modifier,
    hint: String = "-",
    onClick: () -> Unit,
    onLongClick: (() -> Unit)? = null
) {
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        LinkActionButton(
            text = text,
            onClick = onClick,
            onLongClick = onLongClick
        )
        // A "-" hint still takes up space but is drawn invisible
        Text(
            text = hint,
            modifier = Modifier.padding(top = 1.dp),
            color = if (hint == "-") Color.Transparent else colorResource(R.color.color_A9A9A9),
            fontSize = getDisplayService().getFontSize(10f).sp
        )
    }
}

/**
 * Picks clickable or combinedClickable depending on whether onLongClick is given. The default
 * ripple is turned off, and press feedback comes from the background tint instead.
 */
@Composable
private fun LinkActionButton(
    text: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
    onLongClick: (() -> Unit)? = null
) {
    val shape = RoundedCornerShape(4.dp)
    // Remembered so the same source survives recomposition and is shared by the click modifier and
    // the pressed-state collector. Without that, the tint would never see the press.
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    val clickableModifier = if (onLongClick == null) {
        Modifier.clickable(
            interactionSource = interactionSource,
            indication = null,
            onClick = onClick
        )
    } else {
        Modifier.combinedClickable(
            interactionSource = interactionSource,
            indication = null,
            onClick = onClick,
            onLongClick = onLongClick
        )
    }
    // Clip comes before background, so the pressed tint follows the rounded corners. The click
    // modifier comes after the border and before the padding, so the whole bordered 23dp box
    // responds to touch.
    Row(
        modifier = modifier
            .height(23.dp)
            .clip(shape)
            .background(if (pressed) colorResource(R.color.color_pressed) else Color.Transparent)
            .border(0.5.dp, colorResource(R.color.color_DCDCDC), shape)
            .then(clickableModifier)
            .padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // includeFontPadding = false drops the extra font padding so the 11-size label centers
        // inside the 23dp row.
        Text(
            text = text,
            color = colorResource(R.color.color_000000),
            fontSize = getDisplayService().getFontSize(11f).sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = TextStyle(
                platformStyle = PlatformTextStyle(includeFontPadding = false)
            )
        )
    }
}
