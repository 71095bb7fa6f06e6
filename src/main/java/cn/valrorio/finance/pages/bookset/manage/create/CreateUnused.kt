// Kept out of the build (build/sources/finance.txt): a second copy of the rule options and of the
// form rows written against another version of the page; ManageCreatePage uses the copies in
// Create.kt.
package cn.valrorio.finance.pages.bookset.manage.create

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.common.components.DatePickerController
import cn.valrorio.common.components.LabelDatePicker
import cn.valrorio.common.components.LabelPickerController
import cn.valrorio.common.components.LabelPicker
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.getUserService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.PageReturnStateStore
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.core.utils.Logger
import cn.valrorio.finance.R
import kotlinx.coroutines.delay
import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import cn.valrorio.common.components.DatePickerMode
import cn.valrorio.common.components.DatePickerOptions
import cn.valrorio.common.components.DatePickerSortOrder
import cn.valrorio.common.components.LabelPickerOptions
import cn.valrorio.common.components.PickerItem
import cn.valrorio.common.utils.Uni
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import cn.valrorio.common.services.booksetManagerService
import cn.valrorio.common.services.userService
import cn.valrorio.core.services.httpManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.components.Icon
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import cn.valrorio.common.models.BookLink
import cn.valrorio.common.models.Bookset
import cn.valrorio.common.models.BooksetAccount
import cn.valrorio.common.models.BooksetCorp
import cn.valrorio.common.models.BooksetCreator
import cn.valrorio.common.models.BooksetMember
import cn.valrorio.core.database.dbManager
import cn.valrorio.core.database.entities.BooksetEntity
import org.json.JSONArray
import org.json.JSONObject

/**
 * Defines the accounting-rule choices and the building blocks of a create-bookset form: a
 * text-entry row, a tap-to-pick row, a two-way toggle row, and a bottom action button with a
 * divider above it. RuleOptions pairs value 0 with the small-business accounting standard and
 * value 1 with the enterprise accounting standard. Every row is 50dp high, fills the width and
 * paints a caller-supplied cardBg, so rows stacked in a Column read as one card. None of these
 * composables keeps state: each renders the value or selection it is handed and reports edits or
 * taps through a callback, so the caller owns the form data and must pass the updated value back
 * before the screen changes.
 */
private val RuleOptions = listOf(
  RuleOption(value = 0, label = "小企业会计准则"),
  RuleOption(value = 1, label = "企业会计准则")
)

// A single labelled form row: a label on the left and an editable text field
// on the right, with a placeholder shown while the field is empty.
@Composable
private fun FormTextRow(
    label: String,
    value: String,
    placeholder: String,
    cardBg: Color,
    modifier: Modifier = Modifier,
    focusRequester: FocusRequester? = null,
    onValueChange: (String) -> Unit,
) {
    // SpaceBetween puts the label and the field at opposite ends. Because background comes before
    // padding in the chain, the card color fills the 15dp side padding too.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(50.dp)
            .background(cardBg)
            .padding(start = 15.dp, end = 15.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            color = colorResource(R.color.color_000000),
            fontSize = getDisplayService().getFontSize(15f).sp
        )
        // weight(1f) gives the field all the width the label leaves, and textAlign End keeps typed
        // text against the right edge. The focusRequester is attached only when one is passed, so
        // a caller can move focus into this row in code; with null, then(Modifier) adds nothing.
        // singleLine with ImeAction.Done makes the keyboard show a Done action instead of
        // inserting a newline.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier
                .weight(1f)
                .padding(start = 15.dp)
                .then(
                    if (focusRequester != null) Modifier.focusRequester(focusRequester)
                    else Modifier
                ),
            textStyle = TextStyle(
                color = colorResource(R.color.color_000000),
                fontSize = getDisplayService().getFontSize(15f).sp,
                textAlign = TextAlign.End
            ),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            singleLine = true,
            cursorBrush = SolidColor(colorResource(R.color.color_C40000)),
            decorationBox = { innerTextField ->
                Box(contentAlignment = Alignment.CenterEnd) {
                    // The placeholder shows only for an empty string, not a blank one: a value of
                    // "  " hides it here, whereas SelectRow, which tests isBlank, would still show
                    // its placeholder for that value.
                    if (value.isEmpty()) {
                        Text(
                            text = placeholder,
                            color = colorResource(R.color.color_A9A9A9),
                            fontSize = getDisplayService().getFontSize(15f).sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                    // The inner field is drawn after the placeholder in the same CenterEnd box, so
                    // while the field is empty the cursor sits over the placeholder at the right
                    // edge.
                    innerTextField()
                }
            }
        )
    }
}

/**
 * A row that opens a picker instead of taking typed text. The whole row is the touch target, and
 * because clickable comes before padding in the chain, taps on the padded edges count as well.
 */
@Composable
private fun SelectRow(
    label: String,
    value: String,
    placeholder: String,
    cardBg: Color,
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(50.dp)
            .background(cardBg)
            .clickable(onClick = onClick)
            .padding(start = 15.dp, end = 12.5.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            label,
            color = colorResource(id = R.color.color_000000),
            fontSize = getDisplayService().getFontSize(15f).sp
        )
        // The value text and the trailing glyph are grouped, so SpaceBetween pushes both together
        // to the right. maxLines 1 with Ellipsis cuts a long value short instead of letting it
        // wrap and overflow the fixed 50dp height.
        Row(
            modifier = Modifier.padding(start = 15.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A blank value shows the placeholder in a lighter color
            Text(
                text = if (value.isBlank()) placeholder else value,
                color = colorResource(id = if (value.isBlank()) R.color.color_A9A9A9 else R.color.color_000000),
                fontSize = getDisplayService().getFontSize(15f).sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            // A glyph from the common Icon component trails the value; the 7.5dp start padding
            // keeps it off the text.
            Icon(
                "\uEAB5",
                14f,
                colorResource(R.color.color_000000),
                null,
                Modifier.padding(start = 7.5.dp)
            )
        }
    }
}

/**
 * A two-choice row driven by one flag: selectedSecond false checks the first choice and true
 * checks the second. A tap anywhere on the row calls onClick without saying which choice was hit,
 * so the caller is expected to flip selectedSecond itself, which makes the row a toggle rather
 * than a pick of one side.
 */
@Composable
private fun TogglePairRow(
    label: String,
    firstText: String,
    secondText: String,
    selectedSecond: Boolean,
    cardBg: Color,
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(50.dp)
            .background(cardBg)
            .clickable(onClick = onClick)
            .padding(start = 15.dp, end = 12.5.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            label,
            color = colorResource(R.color.color_000000),
            fontSize = getDisplayService().getFontSize(15f).sp
        )
        Row(
            modifier = Modifier.padding(start = 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Both choices take their state from the same boolean with opposite signs, so exactly
            // one of the two is drawn checked at any time.
            ToggleChoice(firstText, !selectedSecond)
            ToggleChoice(secondText, selectedSecond, Modifier.padding(start = 15.dp))
        }
    }
}

/**
 * Draws a check image followed by its text. It has no click handling of its own, since the
 * enclosing row takes the taps, and the caller's modifier only positions it, as with the 15dp gap
 * before the second choice.
 */
@Composable
private fun ToggleChoice(
    text: String,
    checked: Boolean,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // The checked state shows only through which drawable is chosen. contentDescription is
        // null, so the image is treated as decoration.
        Image(
            painter = painterResource(if (checked) R.drawable.toggle_check else R.drawable.toggle_bg),
            contentDescription = null,
            modifier = Modifier.size(17.5.dp)
        )
        Text(
            text = text,
            modifier = Modifier.padding(start = 7.5.dp),
            color = colorResource(R.color.color_000000),
            fontSize = getDisplayService().getFontSize(15f).sp
        )
    }
}

/**
 * The bottom action area: a hairline divider, then a pill-shaped button. navigationBarsPadding
 * comes after background, so the card color reaches under the system navigation bar while the
 * button stays above it.
 */
@Composable
private fun BottomCreateBar(
    modifier: Modifier,
    text: String,
    enabled: Boolean,
    cardBg: Color,
    dividerColor: Color,
    onClick: () -> Unit
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(cardBg)
            .navigationBarsPadding()
            .padding(start = 15.dp, top = 6.dp, end = 15.dp, bottom = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        DividerLine(color = dividerColor)
        // clip comes before background and clickable, so both the fill and the touch ripple stay
        // inside the rounded shape. A 42dp corner radius on a 42dp-high box turns both ends into
        // full semicircles. When enabled is false the fill turns grey and clickable(enabled =
        // false) ignores taps, so the look and the behavior follow the same flag.
        Box(
            modifier = Modifier
                .padding(top = 6.dp)
                .fillMaxWidth()
                .height(42.dp)
                .clip(RoundedCornerShape(42.dp))
                .background(colorResource(if (enabled) R.color.color_C40000 else R.color.color_A9A9A9))
                .clickable(enabled = enabled, onClick = onClick),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = text,
                color = colorResource(R.color.color_keyboard_confirm_text),
                fontSize = getDisplayService().getFontSize(16f).sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

/**
 * A 0.5dp full-width line drawn as a filled Box. Its color comes from the caller, as
 * BottomCreateBar passes its dividerColor.
 */
@Composable
private fun DividerLine(color: Color) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(0.5.dp)
            .background(color)
    )
}
