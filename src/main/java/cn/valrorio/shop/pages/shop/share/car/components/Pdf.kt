/*
 * Renders an editable section for a car: an image thumbnail beside a short caption field, a longer
 * introduction field, and a set of bordered action buttons. The map-driven entry point pulls text,
 * image and callbacks out of an untyped parameter map and keeps local text state seeded from it.
 * Each edit updates that state and then notifies an optional external listener. The stateless
 * component lays everything out and clamps edits before reporting them, while private helpers draw
 * the text fields and buttons, normalize image models and coerce map values.
 */
package cn.valrorio.shop.pages.shop.share.car.components

import androidx.annotation.ColorRes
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
import cn.valrorio.common.services.displayService
import cn.valrorio.shop.R
import coil.compose.AsyncImage

/**
 * Adapts a loosely typed parameter map to the typed component. Text and callback keys are read
 * from the map, and any missing key falls back to an empty string or a no-op, so an empty map
 * still renders a blank, inert section.
 */
@Composable
internal fun ShopShareCarComponentsPdfPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    // Keyed on params, so passing a different map instance re-seeds the text from that map and
    // drops local edits. Recomposing with the same instance keeps what the user typed.
    val carTextState = remember(params) {
        mutableStateOf(asString(params["carText"]))
    }
    val introduceTextState = remember(params) {
        mutableStateOf(asString(params["introduceText"]))
    }
    // An absent key or a value that is not a function casts to null. Edits then still update local
    // state but notify nobody.
    val onCarTextChange = params["onCarTextChange"] as? ((String) -> Unit)
    val onIntroduceTextChange = params["onIntroduceTextChange"] as? ((String) -> Unit)
    // Resolving here and again inside the component gives the same result, because the resolver
    // returns non-blank strings and drawable ids unchanged.
    val carImage = resolvePdfImageModel(params["carImage"])

    // Local state is written before the listener runs, so the field shows the new text on the next
    // recomposition whether or not a listener exists.
    ShareCarPdfComponent(
        carImage = carImage,
        carText = carTextState.value,
        introduceText = introduceTextState.value,
        onCarTextChange = { text ->
            carTextState.value = text
            onCarTextChange?.invoke(text)
        },
        onIntroduceTextChange = { text ->
            introduceTextState.value = text
            onIntroduceTextChange?.invoke(text)
        },
        onSwitchCarTextClick = params.asPdfClickAction("onSwitchCarTextClick"),
        onCustomFrontClick = params.asPdfClickAction("onCustomFrontClick"),
        onCustomTailClick = params.asPdfClickAction("onCustomTailClick"),
        onCustomFrontLongPress = params.asPdfClickAction("onCustomFrontLongPress"),
        onCustomTailLongPress = params.asPdfClickAction("onCustomTailLongPress"),
        onSwitchIntroduceClick = params.asPdfClickAction("onSwitchIntroduceClick"),
        onCopyIntroduceClick = params.asPdfClickAction("onCopyIntroduceClick"),
    )
}

/**
 * Holds no text state of its own: it displays carText and introduceText as given, and nothing
 * changes on screen unless the caller feeds edited values back in.
 */
@Composable
fun ShareCarPdfComponent(
    carImage: Any? = R.drawable.empty,
    carText: String = "",
    introduceText: String = "",
    modifier: Modifier = Modifier,
    onCarTextChange: (String) -> Unit = {},
    onIntroduceTextChange: (String) -> Unit = {},
    onSwitchCarTextClick: () -> Unit = {},
    onCustomFrontClick: () -> Unit = {},
    onCustomTailClick: () -> Unit = {},
    onCustomFrontLongPress: () -> Unit = {},
    onCustomTailLongPress: () -> Unit = {},
    onSwitchIntroduceClick: () -> Unit = {},
    onCopyIntroduceClick: () -> Unit = {},
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier
                .padding(start = 15.dp, top = 15.dp, end = 15.dp)
                .fillMaxWidth()
                .height(60.dp)
                .clip(RoundedCornerShape(4.dp))
                .background(colorResource(R.color.color_F0F0F0)),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Placeholder, error and fallback all use the same empty drawable, so a loading,
            // failed or null model all look identical.
            AsyncImage(
                model = resolvePdfImageModel(carImage),
                contentDescription = null,
                modifier = Modifier
                    .padding(start = 10.dp)
                    .size(40.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .background(colorResource(R.color.color_FFFFFF)),
                placeholder = painterResource(R.drawable.empty),
                error = painterResource(R.drawable.empty),
                fallback = painterResource(R.drawable.empty),
                contentScale = ContentScale.Crop,
            )
            // Edits are cut to 100 characters before being reported. Pasting 150 characters
            // reports only the first 100, and because the shown value comes back from the caller,
            // the field displays those 100.
            PdfTextField(
                value = carText,
                onValueChange = { text ->
                    onCarTextChange(text.take(100))
                },
                placeholder = "车辆文案...",
                fontSize = 14f,
                textColorRes = R.color.color_000000,
                modifier = Modifier
                    .weight(1f)
                    .height(40.dp)
                    .padding(start = 10.dp, end = 12.dp),
            )
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 15.dp, top = 10.dp, end = 15.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // This button acts on the caption, while the introduction gets its own switch button
            // further down.
            PdfActionButton(text = "更换文案", onClick = onSwitchCarTextClick)
        }

        // The box has a minimum height of 150dp and grows with the introduction text instead of
        // scrolling inside a fixed height.
        Column(
            modifier = Modifier
                .padding(start = 15.dp, top = 60.dp, end = 15.dp)
                .fillMaxWidth()
                .heightIn(min = 150.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(colorResource(R.color.color_F0F0F0)),
            horizontalAlignment = Alignment.Start,
        ) {
            // Same clamping as the caption but at 2000 characters, e.g. a 2500-character paste is
            // reported as its first 2000.
            PdfTextField(
                value = introduceText,
                onValueChange = { text ->
                    onIntroduceTextChange(text.take(2000))
                },
                placeholder = "填写车辆介绍...",
                fontSize = 13f,
                textColorRes = R.color.color_000000,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 150.dp)
                    .padding(start = 10.dp, top = 8.dp, end = 10.dp, bottom = 8.dp),
                )
        }

        // Bottom alignment lines up the button groups because every group carries a hint line,
        // visible or transparent, so all buttons sit at the same height.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 15.dp, top = 14.dp, end = 15.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Bottom,
        ) {
            // Only the front and tail groups pass a long-press handler and a visible hint; the
            // other two keep the default transparent hint.
            PdfActionGroup(
                text = "自定义首段",
                hint = "长按自定义模板",
                onClick = onCustomFrontClick,
                onLongClick = onCustomFrontLongPress,
            )
            PdfActionGroup(
                text = "自定义尾段",
                modifier = Modifier.padding(start = 10.dp),
                hint = "长按自定义模板",
                onClick = onCustomTailClick,
                onLongClick = onCustomTailLongPress,
            )
            PdfActionGroup(
                text = "更换文案",
                modifier = Modifier.padding(start = 10.dp),
                onClick = onSwitchIntroduceClick,
            )
            PdfActionGroup(
                text = "复制文案",
                modifier = Modifier.padding(start = 10.dp),
                onClick = onCopyIntroduceClick,
            )
        }
    }
}

/**
 * Wraps BasicTextField with a single-line placeholder drawn in the same Box as the editable text.
 * Font size goes through displayService.getFontSize before conversion to sp.
 */
@Composable
private fun PdfTextField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    fontSize: Float,
    @ColorRes textColorRes: Int,
    modifier: Modifier = Modifier,
) {
    val textColor = colorResource(textColorRes)
    val placeholderColor = colorResource(R.color.color_A9A9A9)
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        textStyle = TextStyle(
            color = textColor,
            fontSize = displayService.getFontSize(fontSize).sp,
        ),
        cursorBrush = SolidColor(colorResource(R.color.color_C40000)),
        decorationBox = { innerTextField ->
            Box(modifier = Modifier.fillMaxWidth()) {
                // isBlank means whitespace-only input also shows the placeholder, overlapping the
                // spaces the user typed.
                if (value.isBlank()) {
                    Text(
                        text = placeholder,
                        color = placeholderColor,
                        fontSize = displayService.getFontSize(fontSize).sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // The inner field is drawn on every pass, including alongside the placeholder, so
                // the cursor and input stay available when the field is empty.
                innerTextField()
            }
        },
    )
}

/**
 * Stacks a button over a small hint line. The default hint "-" acts as a marker for "no hint".
 */
@Composable
private fun PdfActionGroup(
    text: String,
    modifier: Modifier = Modifier,
    hint: String = "-",
    onClick: () -> Unit,
    onLongClick: (() -> Unit)? = null,
) {
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        PdfActionButton(
            text = text,
            onClick = onClick,
            onLongClick = onLongClick,
        )
        // A "-" hint is still laid out but drawn transparent, keeping the group's height equal to
        // the groups that show a real hint.
        Text(
            modifier = Modifier.padding(top = 1.dp),
            text = hint,
            color = if (hint == "-") Color.Transparent else colorResource(R.color.color_A9A9A9),
            fontSize = displayService.getFontSize(10f).sp,
        )
    }
}

/**
 * A compact bordered text button with a press highlight and an optional long press.
 */
@Composable
private fun PdfActionButton(
    text: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
    onLongClick: (() -> Unit)? = null,
) {
    val shape = RoundedCornerShape(4.dp)
    // The remembered source is shared with the click modifier, so the pressed flag tracks touches
    // on this button. Indication is off, so the background change is the only press feedback.
    val interactionSource = remember { MutableInteractionSource() }
    val pressed = interactionSource.collectIsPressedAsState().value
    // combinedClickable is used only when a long-press handler exists; otherwise plain clickable
    // handles taps.
    val clickableModifier = if (onLongClick == null) {
        Modifier.clickable(
            interactionSource = interactionSource,
            indication = null,
            onClick = onClick,
        )
    } else {
        Modifier.combinedClickable(
            interactionSource = interactionSource,
            indication = null,
            onClick = onClick,
            onLongClick = onLongClick,
        )
    }

    // The clip comes before the background so the pressed fill follows the rounded corners. The
    // click modifier comes before the padding, so the padded area also responds to touches.
    Row(
        modifier = modifier
            .height(23.dp)
            .clip(shape)
            .background(
                if (pressed) colorResource(R.color.color_pressed) else Color.Transparent,
            )
            .border(
                width = 0.5.dp,
                color = colorResource(R.color.color_DCDCDC),
                shape = shape,
            )
            .then(clickableModifier)
            .padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Font padding is turned off so the 11sp label fits vertically inside the fixed 23dp
        // height.
        Text(
            text = text,
            color = colorResource(R.color.color_000000),
            fontSize = displayService.getFontSize(11f).sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = TextStyle(
                platformStyle = PlatformTextStyle(includeFontPadding = false),
            ),
        )
    }
}

/**
 * Maps null or blank strings to the empty drawable id and passes everything else through. For
 * example, null or "  " gives R.drawable.empty, while a URL string or a drawable id is returned
 * unchanged.
 */
private fun resolvePdfImageModel(value: Any?): Any? {
    return when (value) {
        null -> R.drawable.empty
        is String -> if (value.isBlank()) R.drawable.empty else value
        else -> value
    }
}

/**
 * A missing key or a value that is not a function gives a no-op lambda, so callers can invoke the
 * result without a null check.
 */
private fun Map<String, Any?>.asPdfClickAction(key: String): () -> Unit {
    return this[key] as? (() -> Unit) ?: {}
}

/**
 * Coerces map values for the text fields. "abc" stays "abc", 3.5 becomes "3.5", true becomes
 * "true", and null or any other type gives defaultValue, which is empty by default.
 */
private fun asString(value: Any?, defaultValue: String = ""): String {
    return when (value) {
        is String -> value
        is Number -> value.toString()
        is Boolean -> if (value) "true" else "false"
        else -> defaultValue
    }
}
