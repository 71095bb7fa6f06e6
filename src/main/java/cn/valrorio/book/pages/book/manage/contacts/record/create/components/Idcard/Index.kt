/*
 * Builds a Compose form row for entering an ID card number: a label on the left, a right-aligned
 * single-line text field filling the rest, and a thin divider drawn along the bottom.
 * RecordCreateIdcard keeps the current text in remembered state tied to the incoming doc. Each
 * edit leaves IdcardInput's BasicTextField already truncated and goes to notifyChange, which
 * updates that state, writes into doc and reports a new RecordIdcardDoc to the caller. Pressing
 * Done on the keyboard clears focus and hides the keyboard.
 */
package cn.valrorio.book.pages.book.manage.contacts.record.create.components.Idcard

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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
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
import cn.valrorio.common.models.RecordIdcardDoc
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.utils.Uni

/**
 * IdcardInput cuts every edit to this many characters before it is reported, so pasting 60
 * characters keeps only the first 50.
 */
private const val IDCARD_MAX_LENGTH = 50

@Composable
fun RecordCreateIdcard(
    bookId: Long = 0L,
    doc: RecordIdcardDoc = RecordIdcardDoc(),
    onDocChange: (RecordIdcardDoc) -> Unit = {},
) {
    val focusManager = LocalFocusManager.current
    val borderColor = colorResource(id = R.color.color_DCDCDC)
    val textColor = colorResource(id = R.color.color_000000)
    val valueColor = colorResource(id = R.color.color_000000)
    val hintColor = colorResource(id = R.color.color_8B8B8B)
    // Keyed on doc, so when the caller passes a doc that is not equal to the previous one, the
    // state is rebuilt from that doc's idcard.
    val idcardState = remember(doc) { mutableStateOf(doc.idcard) }

    // Whenever doc changes, this copies doc.idcard into the state again after composition.
    LaunchedEffect(doc) {
        idcardState.value = doc.idcard
    }

    // The local state is set first so the controlled field shows the edit. The passed doc is then
    // changed in place. Last, the caller gets a fresh RecordIdcardDoc built only from next, not
    // the doc object itself.
    fun notifyChange(next: String) {
        idcardState.value = next
        doc.idcard = next
        onDocChange(RecordIdcardDoc(idcard = next))
    }

    // Runs from the field's Done key action. It drops focus from the field, then calls
    // Uni.hideKeyboard.
    fun hideKeyboard() {
        focusManager.clearFocus()
        Uni.hideKeyboard()
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(55.dp)
            // Bottom divider line
            .drawBehind {
                val strokeWidth = 0.5.dp.toPx()
                // Subtracting half the stroke keeps the 0.5dp line inside the row's bounds. On the
                // 55dp row, the line's centre sits at 54.75dp.
                val y = size.height - strokeWidth / 2
                drawLine(
                    color = borderColor,
                    start = Offset(0f, y),
                    end = Offset(size.width, y),
                    strokeWidth = strokeWidth
                )
            },
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The label, the field text and the placeholder all use the same 15f base, so they render
        // at the same scaled size.
        val pageTextSize = getDisplayService().getFontSize(15f).sp

        Text(
            text = "身份证号",
            color = textColor,
            fontSize = pageTextSize
        )

        // weight(1f) gives the field all width left after the label, so end-aligned text sits
        // against the row's right edge.
        IdcardInput(
            value = idcardState.value,
            placeholder = "填写身份证号码",
            textColor = valueColor,
            placeholderColor = hintColor,
            cursorColor = valueColor,
            onDone = ::hideKeyboard,
            onValueChange = ::notifyChange,
            modifier = Modifier
                .weight(1f)
                .height(44.dp)
        )
    }
}

@Composable
private fun IdcardInput(
    value: String,
    placeholder: String,
    textColor: Color,
    placeholderColor: Color,
    cursorColor: Color,
    onDone: () -> Unit,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    BasicTextField(
        value = value,
        onValueChange = { next ->
            onValueChange(next.take(IDCARD_MAX_LENGTH))
        },
        modifier = modifier,
        textStyle = TextStyle(
            color = textColor,
            fontSize = getDisplayService().getFontSize(15f).sp,
            textAlign = TextAlign.End
        ),
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.Text,
            imeAction = ImeAction.Done
        ),
        keyboardActions = KeyboardActions(onDone = { onDone() }),
        singleLine = true,
        cursorBrush = SolidColor(cursorColor),
        decorationBox = { innerTextField ->
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.CenterEnd
            ) {
                // isBlank means a value of only spaces still shows the placeholder behind the
                // field.
                if (value.isBlank()) {
                    Text(
                        text = placeholder,
                        modifier = Modifier.fillMaxWidth(),
                        color = placeholderColor,
                        fontSize = getDisplayService().getFontSize(15f).sp,
                        textAlign = TextAlign.End
                    )
                }
                // This must be called inside decorationBox, or the editable text and cursor never
                // render. It is drawn after the placeholder, so it sits on top.
                innerTextField()
            }
        }
    )
}
