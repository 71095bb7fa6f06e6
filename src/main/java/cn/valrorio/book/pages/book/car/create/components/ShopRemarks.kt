/*
 * Renders a remarks box for messages to store members and keeps a local copy of its text, which is
 * reset whenever the caller passes a new storeRemarks. ShopRemarks owns that state and filters
 * every edit before passing it to onInput, while ShopRemarksContent only draws the header, the
 * divider and the text field from the values it is given. The field's height is not measured from
 * layout; calculateShopRemarksHeight estimates it from the current text, so the box grows as the
 * text wraps or gains newlines.
 */
package cn.valrorio.book.pages.book.car.create.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService

import kotlin.math.ceil
import kotlin.math.max

/**
 * Edits longer than this are cut to this many characters before they are stored or reported.
 */
private const val SHOP_REMARKS_MAX_LENGTH = 1_000
/**
 * Width budget of one wrapped line: 26 CJK characters or 52 other characters, since other
 * characters weigh half.
 */
private const val SHOP_REMARKS_WRAP_WEIGHT = 26f

@Composable
fun ShopRemarks(
    modifier: Modifier = Modifier,
    disabled: Boolean = false,
    storeRemarks: String = "",
    onTap: () -> Unit = {},
    onInput: (String) -> Unit = {},
    hide: () -> Unit = {}
) {
    // These wrappers let the lambdas built below always call the newest callbacks without being
    // rebuilt.
    val latestOnTap by rememberUpdatedState(onTap)
    val latestOnInput by rememberUpdatedState(onInput)
    val latestHide by rememberUpdatedState(hide)
    // Keyed on storeRemarks, so a new value from the caller replaces any local edits.
    var remarksText by remember(storeRemarks) { mutableStateOf(storeRemarks) }

    // Also copies storeRemarks into the local state after composition whenever the key changes.
    LaunchedEffect(storeRemarks) {
        remarksText = storeRemarks
    }

    ShopRemarksContent(
        modifier = modifier,
        disabled = disabled,
        storeRemarks = remarksText,
        onTap = { latestOnTap() },
        onInput = { value ->
            if (disabled) {
                latestOnTap()
                return@ShopRemarksContent
            }
            val nextValue = value.take(SHOP_REMARKS_MAX_LENGTH)
            if (remarksText != nextValue) {
                remarksText = nextValue
                latestOnInput(nextValue)
            }
        },
        hide = { latestHide() }
    )
}

@Composable
private fun ShopRemarksContent(
    modifier: Modifier,
    disabled: Boolean,
    storeRemarks: String,
    onTap: () -> Unit,
    onInput: (String) -> Unit,
    hide: () -> Unit
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(colorResource(R.color.color_FFFFFF))
        ) {
            // The minimum row height goes through the display service, so it scales with the same
            // setting as the fonts.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = getDisplayService().getFontSize(41f).dp)
                    .padding(horizontal = 30.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The header title is the only element wired to hide.
                Text(
                    text = "给店铺内成员留言",
                    modifier = Modifier.clickable(onClick = hide),
                    color = colorResource(R.color.color_000000),
                    fontSize = getDisplayService().getFontSize(14f).sp,
                    fontWeight = FontWeight.Normal
                )
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 30.dp)
            ) {
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(0.5.dp)
                        .background(colorResource(R.color.color_F0F0F0))
                )
            }
        }
        // Height comes from the text estimate, not from measuring the field, and a tap anywhere in
        // the box calls onTap.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 30.dp, end = 30.dp, bottom = 15.dp)
                .height(calculateShopRemarksHeight(storeRemarks).dp)
                .background(colorResource(R.color.color_FFFFFF))
                .border(0.5.dp, colorResource(R.color.color_F0F0F0))
                .clickable(onClick = onTap)
        ) {
            // When disabled, the field is both disabled and read-only, so it neither edits nor
            // shows a cursor.
            BasicTextField(
                value = storeRemarks,
                onValueChange = onInput,
                modifier = Modifier.fillMaxSize(),
                enabled = !disabled,
                readOnly = disabled,
                textStyle = TextStyle(
                    color = colorResource(R.color.color_000000),
                    fontSize = getDisplayService().getFontSize(15f).sp,
                    fontWeight = if (storeRemarks.isNotEmpty()) FontWeight.Bold else FontWeight.Normal
                ),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Default),
                singleLine = false,
                cursorBrush = SolidColor(colorResource(R.color.color_C40000)),
                decorationBox = { innerTextField ->
                    Box(modifier = Modifier.fillMaxSize()) {
                        // Whitespace-only text still shows the grey placeholder, and
                        // innerTextField is drawn on top of it.
                        if (storeRemarks.isBlank()) {
                            Text(
                                text = "填写留言",
                                color = colorResource(R.color.color_A9A9A9),
                                fontSize = getDisplayService().getFontSize(15f).sp,
                                fontWeight = FontWeight.Normal,
                                overflow = TextOverflow.Ellipsis,
                                softWrap = false,
                                maxLines = 1
                            )
                        }
                        innerTextField()
                    }
                }
            )
        }
    }
}

// Estimates the input height from the wrapped line count; CJK characters count as full width, others as half.
private fun calculateShopRemarksHeight(value: String): Float {
    // Each newline-separated line counts as at least one row and wraps by weight; for example, 30
    // CJK characters weigh 30 and give ceil(30/26) = 2 rows.
    val lines = value.split('\n').sumOf { line ->
        val weight = line.sumOf { char -> if (char.isShopRemarksChinese()) 1.0 else 0.5 }.toFloat()
        // An empty line, such as the one after a trailing newline, still takes one row.
        if (weight == 0f) 1 else ceil(weight / SHOP_REMARKS_WRAP_WEIGHT).toInt()
    }
    // Two rows give 2*26 + 1*5 + 50 = 107, so the method returns 53.5; empty text gives 76, raised
    // to 100, so 50.
    val minHeight = (lines * 26) + (lines - 1) * 5 + 50
    return max(minHeight, 100) / 2f
}

/**
 * Characters in the basic CJK unified ideograph block count as full width in the height estimate.
 */
private fun Char.isShopRemarksChinese(): Boolean =
    code in 0x4e00 until 0x9fa6
