/*
 * A single form row for entering a contact phone number while creating a record. RecordCreatePhone
 * keeps a local phone state tied to the current doc. On its first effect run it fills that state
 * from info when doc has no phone. Every edit is written into doc and also sent out through
 * onDocChange as a new RecordPhoneDoc that carries only the phone. PhoneInput is a stateless,
 * right-aligned field: it cuts input to PHONE_MAX_LENGTH, shows a placeholder while the value is
 * blank, and reports the Done key so the row can clear focus and hide the keyboard.
 */
package cn.valrorio.book.pages.book.manage.contacts.record.create.components.Phone

import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.common.models.RecordPhoneDoc
import cn.valrorio.common.models.RecordPhoneInfo
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.Uni

/**
 * 创建记录-联系电话
 */
@Composable
fun RecordCreatePhone(
    bookId: Long = 0,
    doc: RecordPhoneDoc = RecordPhoneDoc(),
    info: RecordPhoneInfo = RecordPhoneInfo(),
    onDocChange: (RecordPhoneDoc) -> Unit = {},
) {
    val focusManager = LocalFocusManager.current
    val lineColor = colorResource(id = R.color.color_DCDCDC)
    val colorHex33 = colorResource(id = R.color.color_000000)
    val themeColor = colorResource(id = R.color.color_000000)
    val colorHexC4 = colorResource(id = R.color.color_8B8B8B)

    // Keyed on doc, so a different doc instance resets the field to that doc's phone instead of
    // keeping the old text.
    val phone = remember(doc) { mutableStateOf(doc.phone) }
    // Remembered without a key, so it survives doc changes and only the first effect run takes the
    // seeding branch.
    val inited = remember { mutableStateOf(false) }

    fun hideKeyboard() {
        focusManager.clearFocus()
        Uni.hideKeyboard()
    }

    // Updates local state for the redraw, then mutates the passed doc in place, then emits a fresh
    // RecordPhoneDoc with only phone set; other fields of doc are not carried into the emitted
    // object.
    fun notifyChange(value: String) {
        phone.value = value
        doc.phone = value
        onDocChange(RecordPhoneDoc(phone = value))
    }

    // Reruns whenever doc or info changes identity or equality.
    LaunchedEffect(doc, info) {
        // 首次进入时，doc 中没有电话则使用 info 中的电话
        if (!inited.value) {
            inited.value = true
            // Example: doc.phone is "" and info.phone is "12345", so stablePhone is "12345" and
            // notifyChange writes it into doc and reports it. If both are blank, only the local
            // state is set to the blank value and nothing is reported.
            val stablePhone = doc.phone.ifBlank { info.phone }
            if (doc.phone.isBlank() && stablePhone.isNotBlank()) {
                notifyChange(stablePhone)
            } else {
                phone.value = stablePhone
            }
        } else {
            // After the first run, info is ignored and the field just mirrors doc.phone.
            phone.value = doc.phone
        }
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(55.dp)
            .drawBehind {
                // The line is offset by half its width so the 0.5dp stroke lies inside the row's
                // bottom edge rather than half outside it.
                val strokeWidthPx = 0.5.dp.toPx()
                drawLine(
                    color = lineColor,
                    start = Offset(0f, size.height - strokeWidthPx / 2),
                    end = Offset(size.width, size.height - strokeWidthPx / 2),
                    strokeWidth = strokeWidthPx
                )
            },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = "联系电话",
            color = colorHex33,
            fontSize = displayService.getFontSize(15f).sp
        )
        PhoneInput(
            value = phone.value,
            placeholder = "未填写",
            textColor = themeColor,
            placeholderColor = colorHexC4,
            cursorColor = themeColor,
            onDone = { hideKeyboard() },
            onValueChange = { notifyChange(it) },
            modifier = Modifier
                .weight(1f)
                .height(44.dp),
        )
    }
}

@Composable
private fun PhoneInput(
    value: String,
    placeholder: String,
    textColor: Color,
    placeholderColor: Color,
    cursorColor: Color,
    onDone: () -> Unit,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Whitespace-only text counts as empty here, so it gets placeholder colour and normal weight,
    // and the placeholder is drawn behind it.
    val hasValue = value.isNotBlank()
    val keyboardOptions = KeyboardOptions(
        keyboardType = KeyboardType.Phone,
        imeAction = ImeAction.Done,
    )
    val keyboardActions = KeyboardActions(
        onDone = { onDone() }
    )
    val textStyle = TextStyle(
        color = if (hasValue) textColor else placeholderColor,
        fontSize = displayService.getFontSize(15f).sp,
        fontWeight = if (hasValue) FontWeight.Bold else FontWeight.Normal,
        textAlign = TextAlign.End,
    )

    BasicTextField(
        value = value,
        onValueChange = { onValueChange(it.take(PHONE_MAX_LENGTH)) },
        modifier = modifier,
        textStyle = textStyle,
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        singleLine = true,
        cursorBrush = SolidColor(cursorColor),
        decorationBox = { innerTextField ->
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.CenterEnd,
            ) {
                // The placeholder and the real field share one end-aligned Box, so the placeholder
                // sits where typed text would appear.
                if (!hasValue) {
                    Text(
                        text = placeholder,
                        modifier = Modifier.fillMaxWidth(),
                        color = placeholderColor,
                        fontSize = displayService.getFontSize(15f).sp,
                        textAlign = TextAlign.End,
                    )
                }
                innerTextField()
            }
        }
    )
}

/**
 * Upper bound on stored phone length, applied in PhoneInput's onValueChange.
 */
private const val PHONE_MAX_LENGTH = 20
