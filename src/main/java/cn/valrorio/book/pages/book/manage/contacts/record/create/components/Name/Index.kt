/*
 * Renders one form row with a fixed label and a single-line field that edits the realname of a
 * RecordNameDoc. RecordCreateName keeps a local copy of the name and passes it to the private
 * NameInput. Each edit comes back through notifyChange, which updates that copy, writes it into
 * the given doc and passes a new RecordNameDoc to onDocChange. NameInput cuts input to
 * NAME_MAX_LENGTH and runs hideKeyboard on the Done action.
 */
package cn.valrorio.book.pages.book.manage.contacts.record.create.components.Name

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.common.models.RecordNameDoc
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.utils.Uni

/**
 * Longer input is cut, so pasting 25 characters keeps only the first 20.
 */
private const val NAME_MAX_LENGTH = 20

@Composable
fun RecordCreateName(
    bookId: Long = 0L,
    doc: RecordNameDoc = RecordNameDoc(),
    onDocChange: (doc: RecordNameDoc) -> Unit = {},
) {
    val focusManager = LocalFocusManager.current
    val dividerColor = colorResource(R.color.color_DCDCDC)
    val textPrimary = colorResource(R.color.color_000000)
    val cursorColor = colorResource(R.color.color_000000)
    val textSecondary = colorResource(R.color.color_8B8B8B)
    // Keyed on doc, so a new doc instance resets the field to its realname; typing writes here so
    // the field shows the edit at once.
    var realname by remember(doc) { mutableStateOf(doc.realname) }

    // Copies doc.realname again after composition whenever doc changes.
    LaunchedEffect(doc) {
        realname = doc.realname
    }

    // Focus is cleared first so the field loses its cursor, then Uni.hideKeyboard is called as
    // well.
    fun hideKeyboard() {
        focusManager.clearFocus()
        Uni.hideKeyboard()
    }

    // The text arrives already cut to NAME_MAX_LENGTH; the callback gets a new RecordNameDoc built
    // from the name alone, while the passed doc is also changed in place.
    fun notifyChange(name: String) {
        realname = name
        doc.realname = name
        onDocChange(RecordNameDoc(name))
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(55.dp)
            .drawBehind {
                // bottom divider line
                val strokeWidth = 0.5.dp.toPx()
                // Centers the stroke on the bottom edge: at density 2 the stroke is 1px, so y is
                // height minus 0.5 and the line stays inside the row.
                val y = size.height - strokeWidth / 2
                drawLine(
                    color = dividerColor,
                    start = Offset(0f, y),
                    end = Offset(size.width, y),
                    strokeWidth = strokeWidth,
                )
            },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = "\u771f\u5b9e\u59d3\u540d",
            color = textPrimary,
            fontSize = getDisplayService().getFontSize(15f).sp,
        )
        // weight(1f) gives the field all width left after the label, so its right-aligned text
        // ends at the row's right edge.
        NameInput(
            value = realname,
            placeholder = "\u586b\u5199\u771f\u5b9e\u59d3\u540d",
            textColor = cursorColor,
            placeholderColor = textSecondary,
            cursorColor = cursorColor,
            onDone = ::hideKeyboard,
            onValueChange = ::notifyChange,
            modifier = Modifier
                .weight(1f)
                .height(44.dp),
        )
    }
}

@Composable
private fun NameInput(
    value: String,
    placeholder: String,
    textColor: Color,
    placeholderColor: Color,
    cursorColor: Color,
    onDone: () -> Unit,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Every edit, typed or pasted, goes through take(NAME_MAX_LENGTH) before reaching
    // onValueChange.
    BasicTextField(
        value = value,
        onValueChange = { text ->
            onValueChange(text.take(NAME_MAX_LENGTH))
        },
        modifier = modifier,
        textStyle = TextStyle(
            color = textColor,
            fontSize = getDisplayService().getFontSize(15f).sp,
            textAlign = TextAlign.End,
        ),
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.Text,
            imeAction = ImeAction.Done,
        ),
        keyboardActions = KeyboardActions(onDone = { onDone() }),
        singleLine = true,
        cursorBrush = SolidColor(cursorColor),
        decorationBox = { innerTextField ->
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.CenterEnd,
            ) {
                // Shows for empty or whitespace-only values; innerTextField is still drawn after
                // it, so the cursor appears over the placeholder.
                if (value.isBlank()) {
                    Text(
                        text = placeholder,
                        modifier = Modifier.fillMaxWidth(),
                        color = placeholderColor,
                        fontSize = getDisplayService().getFontSize(15f).sp,
                        textAlign = TextAlign.End,
                    )
                }
                innerTextField()
            }
        },
    )
}
