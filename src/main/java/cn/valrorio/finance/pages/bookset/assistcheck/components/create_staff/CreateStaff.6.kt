package cn.valrorio.finance.pages.bookset.assistcheck.components.create_staff

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredHeight
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.finance.R

/**
 * This is a single-line text row with right-aligned input. It reports changes already truncated to
 * maxLength and calls onNext when focus leaves the field.
 */
@Composable
private fun FormTextRow(
    label: String,
    value: String,
    placeholder: String,
    placeholderColor: Color,
    keyboardType: KeyboardType,
    errorMessage: String?,
    maxLength: Int,
    onValueChange: (String) -> Unit,
    onNext: (() -> Unit)?
) {
    // This is remembered across recompositions so that the focus callback can tell a real change
    // from a repeat event.
    var isFocused by remember { mutableStateOf(false) }
    val editModifier = Modifier
        .fillMaxWidth()
        .onFocusChanged {
            // onFocusChanged also fires when the field is first attached and on other focus
            // updates. Comparing against the remembered state means only real transitions count,
            // so onNext runs only after the field has gained and then lost focus, never on first
            // composition.
            if (isFocused != it.isFocused) {
                isFocused = it.isFocused
                // Notify only when the field loses focus
                if (!it.isFocused) {
                    onNext?.invoke()
                }
            }
        }

    FormRow(label = label, errorMessage = errorMessage) {
        BasicTextField(
            value = value,
            onValueChange = { new -> onValueChange(new.take(maxLength)) },
            singleLine = true,
            textStyle = TextStyle(
                color = colorResource(R.color.color_454545),
                textAlign = TextAlign.End,
                fontSize = getDisplayService().getFontSize(15f).sp
            ),
            keyboardOptions = KeyboardOptions(
                keyboardType = keyboardType,
                imeAction = ImeAction.Next
            ),
            modifier = editModifier,
            decorationBox = {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.CenterEnd
                ) {
                    // A whitespace-only value also counts as blank, so the placeholder still shows
                    // while spaces are present.
                    if (value.isBlank()) {
                        Text(
                            text = placeholder,
                            color = placeholderColor,
                            fontSize = getDisplayService().getFontSize(15f).sp,
                            textAlign = TextAlign.End
                        )
                    }
                    // The inner text field must always be drawn, including under the placeholder,
                    // or the field cannot show a cursor or take input.
                    it()
                }
            }
        )
    }
}

@Composable
private fun SexRow(sex: String, onClick: () -> Unit) {
    val source = remember { MutableInteractionSource() }
    val isPressed by source.collectIsPressedAsState()
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(45.dp)
            .background(if (isPressed) R.color.color_pressed.resColor else R.color.color_FFFFFF.resColor)
            .clickable(
                interactionSource = source,
                indication = null,
                onClick = onClick
            )
            .padding(start = 15.dp, end = 15.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Label("性别", R.color.color_454545, 15f)
        Row(
            modifier = Modifier
                .weight(1f)
                .padding(start = 16.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Only the exact strings "男" and "女" select an option; any other value, including
            // empty, leaves both unselected. The options themselves are not clickable; the whole
            // row handles the tap.
            SexOption("男", sex == "男")
            SexOption("女", sex == "女")
        }
    }
    // The divider is emitted beside the Row, so the caller's layout receives two children from
    // this function.
    HorizontalDivider(thickness = 0.5.dp, color = R.color.color_DCDCDC.resColor)
}

@Composable
private fun SexOption(text: String, selected: Boolean) {
    Image(
        painter = (if (selected) R.drawable.toggle_check else R.drawable.toggle_bg).resDrawablePainter,
        contentDescription = null,
        modifier = Modifier
            .padding(start = 7.5.dp, end = 7.5.dp)
            .size(15.dp)
    )
    Label(
        text,
        color = if (selected) R.color.color_454545 else R.color.color_A9A9A9,
        size = 14f,
        weight = if (selected) FontWeight.Bold else FontWeight.Normal,
        modifier = Modifier.width(15.dp)
    )
}

/**
 * This row only displays its value; editing happens wherever onClick leads.
 */
@Composable
private fun EditRow(
    label: String,
    value: String,
    placeholder: String,
    showDivider: Boolean = true,
    onClick: () -> Unit
) {
    Column {
        val source = remember { MutableInteractionSource() }
        val isPressed by source.collectIsPressedAsState()
        FormRow(
            label = label,
            onClick = onClick,
            background = if (isPressed) R.color.color_pressed.resColor else R.color.color_FFFFFF.resColor,
            interactionSource = source
        ) {
            // A blank value shows the placeholder in grey instead, so a whitespace-only value
            // reads as unset.
            Label(
                value.ifBlank { placeholder },
                color = if (value.isBlank()) R.color.color_A9A9A9 else R.color.color_454545
            )
        }
        if (showDivider) {
            HorizontalDivider(thickness = 0.5.dp, color = R.color.color_DCDCDC.resColor)
        }
    }
}

@Composable
private fun BottomActions(
    enabled: Boolean,
    canCallOpen: Boolean,
    listener: CreateStaffListener?,
    bottomPadding: androidx.compose.ui.unit.Dp,
    onSave: () -> Unit
) {
    // The save button and the contact image share this source, so pressing either one swaps the
    // image to its pressed drawable.
    val source = remember { MutableInteractionSource() }
    val isPressed by source.collectIsPressedAsState()
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp + bottomPadding),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.Center
    ) {
        ThemeAutoButton(
            text = "保存",
            modifier = Modifier
                .width(190.dp)
                .height(45.dp),
            shape = FixedSize(4.dp),
            enabled = enabled,
            interactionSource = source,
            onClick = onSave
        )

        if (canCallOpen) {
            Image(
                painter = (if (isPressed) R.drawable.share_contact_pressed else R.drawable.share_contact_normal).resDrawablePainter,
                contentDescription = null,
                modifier = Modifier
                    .padding(start = 20.dp)
                    .size(45.dp)
                    .clickable(interactionSource = source, indication = null) {
                        // This does nothing when listener is null.
                        listener?.onCallStaffOpen()
                    }
            )
        }
    }
}

@Composable
private fun FormRow(
    label: String,
    onClick: (() -> Unit)? = null,
    errorMessage: String? = null,
    background: Color = R.color.color_FFFFFF.resColor,
    interactionSource: MutableInteractionSource? = null,
    valueContent: @Composable RowScope.() -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .requiredHeight(45.dp)
            .background(background)
            .then(
                if (onClick != null) Modifier.clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    onClick = onClick
                ) else Modifier
            )
            .padding(start = 15.dp, end = 15.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Label(label, R.color.color_454545)
        Row(
            modifier = Modifier
                .weight(1f)
                .height(45.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically
        ){
            valueContent()
        }
        // A non-null errorMessage shows the icon even when it is empty.
        if (errorMessage != null) {
            Layout(modifier = Modifier.size(20.dp), content = {
                Label(
                    text = "ℹ",
                    color = R.color.color_FFFFFF,
                    size = 15f,
                    weight = FontWeight.Bold
                )
            }) { measurables, constraints ->
                val placed = measurables.map { it.measure(constraints) }
                // The box reports its full incoming constraints as its size, which Modifier.size
                // fixes at 20dp. Each child is then centred inside it.
                layout(constraints.maxWidth, constraints.maxHeight) {
                    placed.forEach {
                        it.placeRelative(
                            Alignment.Center.align(
                                IntSize(it.width, it.height),
                                IntSize(constraints.maxWidth, constraints.maxHeight),
                                layoutDirection
                            ),
                        )
                    }
                }
            }.addClickListener {
                // Tapping the icon shows the error text as a toast.
                errorMessage.toastMsg()
            }
        }
    }
}

@Composable
private fun Label(
    text: String,
    color: Int,
    size: Float = 15f,
    modifier: Modifier = Modifier,
    maxLines: Int = Int.MAX_VALUE,
    textAlign: TextAlign? = null,
    weight: FontWeight = FontWeight.Normal,
    fontStyle: FontStyle? = null,
    textDecoration: TextDecoration? = null
) {
    // The size is passed through getFontSize before it is used as sp, so the on-screen size can
    // differ from the number given here.
    Text(
        text = text,
        color = color.resColor,
        modifier = modifier,
        maxLines = maxLines,
        textAlign = textAlign,
        fontSize = getDisplayService().getFontSize(size).sp,
        fontWeight = weight,
        fontStyle = fontStyle,
        textDecoration = textDecoration
    )
}

@Stable
private inline val @receiver:StringRes Int.resColor: Color
    @Composable
    @ReadOnlyComposable
    get() = colorResource(this)
@Stable
private inline val @receiver:DrawableRes Int.resDrawablePainter: Painter
    @Composable
    get() = painterResource(this)
