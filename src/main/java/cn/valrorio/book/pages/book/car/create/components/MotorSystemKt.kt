/*
 * Composable building blocks for a vehicle form page: a text-field decoration that shows a fixed
 * hint while empty, and a titled row that takes trailing content and an optional click action.
 * Small helpers write values into Compose state holders, read a Boolean state, and register a
 * dispose callback. Each setter assigns the holder's value directly, so any composable reading
 * that state recomposes with the new value.
 */
package cn.valrorio.book.pages.book.car.create.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.text.input.TextFieldValue

// Decoration of the car system text field: shows a right-aligned hint while the value is blank.
@Composable
internal fun motorBrandCarSystemSlotInnerField(
    value: String,
    innerTextField: @Composable () -> Unit
) {
    // CenterEnd puts both the hint and the inner field at the right edge, where they overlap in
    // the same slot.
    Box(
        modifier = Modifier.fillMaxWidth(),
        contentAlignment = Alignment.CenterEnd
    ) {
        // isBlank also treats whitespace-only input such as "  " as empty, so the hint stays
        // visible until a visible character is typed.
        if (value.isBlank()) {
            // One line, no soft wrap and ellipsis keep a long hint from wrapping or growing the
            // field's height.
            Text(
                text = "请手动填写",
                color = colorResource(R.color.color_A9A9A9),
                fontSize = getDisplayService().getFontSize(16f).sp,
                textAlign = TextAlign.End,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                softWrap = false
            )
        }
        // The inner field is drawn after the hint, so it sits on top. A text field decoration box
        // must call it exactly once, or the editable text is not shown.
        innerTextField()
    }
}

// Row with a title, an optional top border, a trailing content area and an optional click action.
@Composable
internal fun MotorSystemSubRow(
    title: String,
    topBorder: Boolean = false,
    rightPadding: Int = 0,
    onClick: (() -> Unit)? = null,
    content: @Composable RowScope.() -> Unit
) {
    // The value from getFontSize is used as dp and only as a minimum height, so taller content can
    // still make the row grow.
    val rowHeight = getDisplayService().getFontSize(32f).dp
    // Padding comes after background, so the colour fills the padded area. Clickable comes after
    // padding, so the click target is inset by 15dp on the left and rightPadding on the right.
    // With the default of 0, trailing content reaches the right edge.
    val rowModifier = Modifier
        .fillMaxWidth()
        .heightIn(min = rowHeight)
        .background(colorResource(R.color.color_F0F0F0))
        .padding(start = 15.dp, end = rightPadding.dp)
        .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)

    // The Column uses the same background colour, so the optional separator line sits on a
    // matching backdrop.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_F0F0F0)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Draws a 1dp white strip above the row as a separator between stacked rows.
        if (topBorder) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(colorResource(R.color.color_FFFFFF))
            )
        }
        Row(
            modifier = rowModifier,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = title,
                color = colorResource(R.color.color_8B8B8B),
                fontSize = getDisplayService().getFontSize(14f).sp,
                fontWeight = FontWeight.Normal
            )
            // Content runs in RowScope after the title, so callers can use weight to push trailing
            // items to the end.
            content()
        }
    }
}

private fun motorSystemSetString36(state: MutableState<String>, s: String) {
    state.value = s
}

private fun motorSystemSetString39(state: MutableState<String>, s: String) {
    state.value = s
}

private fun motorSystemSetString42(state: MutableState<String>, s: String) {
    state.value = s
}

private fun motorSystemSetString45(state: MutableState<String>, s: String) {
    state.value = s
}

private fun motorSystemSetString48(state: MutableState<String>, s: String) {
    state.value = s
}

private fun motorSystemSetString51(state: MutableState<String>, s: String) {
    state.value = s
}

private fun motorSystemSetString54(state: MutableState<String>, s: String) {
    state.value = s
}

private fun motorSystemSetString57(state: MutableState<String>, s: String) {
    state.value = s
}

private fun motorSystemSetString60(state: MutableState<String>, s: String) {
    state.value = s
}

/**
 * Writing intValue on a MutableIntState stores a primitive Int without boxing.
 */
private fun motorSystemSetInt66(state: MutableIntState, i: Int) {
    state.intValue = i
}

// Runs the latest captured callback when the effect leaves the composition.
fun motorSystemDisposableEffect70(state: State<() -> Unit>, effectScope: DisposableEffectScope): DisposableEffectResult =
    effectScope.onDispose { state.value() }

/**
 * Reading value subscribes the calling composable to changes in this state.
 */
private fun motorSystemBrandRowIsChecked111(state: State<Boolean>): Boolean {
    return state.value
}

private fun motorSystemBrandCarSetText116(
    state: MutableState<TextFieldValue>,
    value: TextFieldValue,
) {
    // Replaces the whole TextFieldValue, so text, selection and composition all come from the new
    // value.
    state.value = value
}
