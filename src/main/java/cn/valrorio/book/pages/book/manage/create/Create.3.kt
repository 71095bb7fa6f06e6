package cn.valrorio.book.pages.book.manage.create

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.models.Book
import cn.valrorio.common.services.displayService

/**
 * Row holding the book-name input; the field stays editable only while inputEnabled is true, and
 * focusRequester lets the caller move focus into it.
 */
@Composable
private fun BookNameRow(
    value: String,
    focusRequester: FocusRequester,
    inputEnabled: Boolean,
    cardBg: Color,
    primaryTextColor: Color,
    titleColor: Color,
    secondaryTextColor: Color,
    redColor: Color,
    onValueChange: (String) -> Unit
) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(top = 10.dp)
            .height(55.dp)
            .background(cardBg)
            .padding(horizontal = 15.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = "账本名称",
            color = primaryTextColor,
            fontSize = displayService.getFontSize(15f).sp,
            fontWeight = FontWeight.Medium
        )
        // The field takes the remaining width after the label via weight, and its text is
        // end-aligned so the name lines up with the row's right edge.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier
                .weight(1f)
                .padding(start = 15.dp)
                .focusRequester(focusRequester),
            enabled = inputEnabled,
            textStyle = TextStyle(
                color = titleColor,
                fontSize = displayService.getFontSize(15f).sp,
                textAlign = TextAlign.End
            ),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            singleLine = true,
            cursorBrush = SolidColor(redColor),
            decorationBox = { innerTextField ->
                Box(
                    modifier = Modifier.fillMaxWidth(),
                    contentAlignment = Alignment.CenterEnd
                ) {
                    // The hint is drawn only while the field is empty and sits under the input in
                    // the same Box, so it vanishes on the first typed character.
                    if (value.isEmpty()) {
                        Text(
                            text = "请输入账本名称",
                            modifier = Modifier.fillMaxWidth(),
                            color = secondaryTextColor,
                            fontSize = displayService.getFontSize(15f).sp,
                            textAlign = TextAlign.End,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )
                    }
                    // The inner field must be called exactly once in the decoration box, or the
                    // text field shows no editable text and takes no input.
                    innerTextField()
                }
            }
        )
    }
}

/**
 * Fixed 60dp header explaining that only default books created by the user's own account can be
 * synced into the overview book.
 */
@Composable
private fun OverviewHeader(
    pageBg: Color,
    secondaryTextColor: Color
) {
    Column(
        Modifier
            .fillMaxWidth()
            .height(60.dp)
            .background(pageBg),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = "请选择需要同步到总览账本里的默认账本",
            color = secondaryTextColor,
            fontSize = displayService.getFontSize(14f).sp,
            textAlign = TextAlign.Center
        )
        Text(
            text = "(仅可同步自己账号创建的默认账本)",
            modifier = Modifier.padding(top = 2.dp),
            color = secondaryTextColor,
            fontSize = displayService.getFontSize(14f).sp,
            textAlign = TextAlign.Center
        )
    }
}

/**
 * Tip line with a 15dp icon before the text; the caller supplies the font size so it can match the
 * surrounding text.
 */
@Composable
private fun IconInfoText(
    text: String,
    fontSize: TextUnit,
    textColor: Color,
    tintColor: Color
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        ThemedIcon("tips", modifier = Modifier.size(15.dp), tint = tintColor)
        Text(
            text = text,
            modifier = Modifier.padding(start = 4.dp),
            color = textColor,
            fontSize = fontSize
        )
    }
}

/**
 * One book in the selectable list; the caller owns the selection state and passes isSelected plus
 * the click handler that changes it.
 */
@Composable
private fun SelectableBookRow(
    book: Book,
    isSelected: Boolean,
    selectedColor: Color,
    titleColor: Color,
    secondaryTextColor: Color,
    dividerColor: Color,
    inputEnabled: Boolean,
    onClick: () -> Unit
) {
    // Clicks are ignored while input is disabled; the 99dp start padding indents the book names
    // beneath the overview header.
    Row(
        Modifier
            .fillMaxWidth()
            .background(Color.White)
            .clickable(enabled = inputEnabled, onClick = onClick)
            .padding(start = 99.dp, end = 15.dp)
            .height(60.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A book with no name shows an empty label rather than failing.
        Text(
            text = book.name ?: "",
            color = if (isSelected) selectedColor else titleColor,
            fontSize = displayService.getFontSize(15f).sp
        )
        // When input is disabled a blank spacer of the icon's 22dp size replaces the check mark,
        // so the name text keeps the same position in every mode.
        when {
            !inputEnabled -> {
                Spacer(Modifier.width(22.dp))
            }
            isSelected -> {
                ThemedIcon(
                    imageId = "select_on",
                    modifier = Modifier.size(22.dp),
                    tint = selectedColor
                )
            }
            else -> {
                ThemedIcon(
                    imageId = "select",
                    modifier = Modifier.size(22.dp),
                    tint = secondaryTextColor
                )
            }
        }
    }
    // The divider follows the row as a separate sibling, so it spans the full width without the
    // row's 99dp indent.
    Spacer(
        Modifier
            .fillMaxWidth()
            .height(1.dp)
            .background(dividerColor)
    )
}
