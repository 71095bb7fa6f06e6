/*
 * Renders the remark row of a record-creation form: a label beside a multi-line input capped at
 * REMARK_MAX_LENGTH characters, with an optional hairline divider below. Each edit is truncated,
 * then written to local state, to the caller's doc in place, and to onDocChange as a new doc.
 * Focusing the input starts a coroutine that makes delayed bring-into-view requests. The Done
 * action clears focus and then runs hideKeyboard.
 */
package cn.valrorio.book.pages.book.manage.contacts.record.create.components.Remark

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.common.models.RecordRemarkDoc
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.Uni

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Limit counted in Kotlin chars by String.take; a 620-char paste keeps only its first 500.
 */
private const val REMARK_MAX_LENGTH = 500

@Composable
fun RecordCreateRemark(
    bookId: Long = 0L,
    doc: RecordRemarkDoc = RecordRemarkDoc(),
    showBottomDivider: Boolean = false,
    onDocChange: (RecordRemarkDoc) -> Unit = {},
) {
    val focusManager = LocalFocusManager.current
    val dividerColor = colorResource(id = R.color.color_DCDCDC)
    val labelColor = colorResource(id = R.color.color_000000)
    val inputTextColor = colorResource(id = R.color.color_000000)
    val placeholderColor = colorResource(id = R.color.color_8B8B8B)
    val inputBackground = colorResource(id = R.color.color_F0F0F0)

    // Keyed on doc identity, so a new doc instance resets the text, while in-place writes to
    // doc.remark keep the key and the typed text.
    var remark by remember(doc) {
        mutableStateOf(doc.remark)
    }

    // Runs after composition whenever the doc instance changes, copying its remark into local
    // state.
    LaunchedEffect(doc) {
        remark = doc.remark
    }

    // Truncates again, so remark, doc and the emitted value always agree even if a caller passes a
    // longer string. The emitted doc is built from safeValue alone.
    fun notifyChange(nextValue: String) {
        val safeValue = nextValue.take(REMARK_MAX_LENGTH)
        remark = safeValue
        doc.remark = safeValue
        onDocChange(
            RecordRemarkDoc(
                remark = safeValue,
            )
        )
    }

    fun hideKeyboard() {
        focusManager.clearFocus()
        Uni.hideKeyboard()
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 12.5.dp, bottom = 12.5.dp, start = 0.dp, end = 0.dp)
    ) {
        // The bottom gap only appears when a divider follows, which spaces the input away from the
        // line.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = if (showBottomDivider) 12.5.dp else 0.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Text(
                text = "其他备注",
                color = labelColor,
                fontSize = displayService.getFontSize(15f).sp,
            )

            // weight(1f) gives the input all width left after the label and the 25dp gap.
            RemarkTextArea(
                value = remark,
                onValueChange = ::notifyChange,
                onDone = ::hideKeyboard,
                placeholderColor = placeholderColor,
                textColor = inputTextColor,
                cursorColor = inputTextColor,
                inputBackground = inputBackground,
                focusManager = focusManager,
                modifier = Modifier
                    .padding(start = 25.dp)
                    .weight(1f),
            )
        }

        // Box is 1dp tall, but only a 0.5dp line is drawn at its top.
        if (showBottomDivider) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(1.dp)
                    .drawBehind {
                        // Centring the stroke at half its width puts its top edge at y = 0; at
                        // density 3 the stroke is 1.5px, y is 0.75px, and the line covers 0 to
                        // 1.5px.
                        val strokeWidth = 0.5f.dp.toPx()
                        val y = strokeWidth / 2f
                        drawLine(
                            color = dividerColor,
                            start = Offset(0f, y),
                            end = Offset(size.width, y),
                            strokeWidth = strokeWidth,
                        )
                    }
            )
        }
    }
}

/**
 * Background box plus a multi-line BasicTextField; the parent owns the text, and this composable
 * only forwards truncated edits and the Done action.
 */
@Composable
private fun RemarkTextArea(
    value: String,
    onValueChange: (String) -> Unit,
    onDone: () -> Unit,
    placeholderColor: Color,
    textColor: Color,
    cursorColor: Color,
    inputBackground: Color,
    focusManager: FocusManager,
    modifier: Modifier = Modifier,
) {
    /**
     * 备注输入区聚焦后由输入框自己请求滚动到可视区域（延迟后请求两次）。
     */
    val requester = remember { BringIntoViewRequester() }
    // Tied to this composable, so pending scroll requests are cancelled when the text area leaves
    // composition.
    val coroutineScope = rememberCoroutineScope()

    // 5dp top and bottom padding around the field's 50dp minimum gives the 60dp minimum height set
    // here.
    Box(
        modifier = modifier
            .heightIn(min = 60.dp)
            .background(color = inputBackground, shape = RoundedCornerShape(4.dp))
            .border(
                width = 0.dp,
                color = Color.Transparent,
                shape = RoundedCornerShape(4.dp)
            )
            .padding(start = 7.5.dp, top = 5.dp, end = 7.5.dp, bottom = 5.dp),
    ) {
        // Truncation here stops over-long input before it reaches the parent's callback.
        BasicTextField(
            value = value,
            onValueChange = { next ->
                onValueChange(next.take(REMARK_MAX_LENGTH))
            },
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 50.dp)
                .bringIntoViewRequester(requester)
                /**
                 * 聚焦时主动请求滚动，把输入内容抬到可视区域。
                 */
                .onFocusChanged { focusState ->
                    if (focusState.isFocused) {
                        // Every focus gain launches a new coroutine; earlier ones are not
                        // cancelled.
                        bringTextAreaIntoView(
                            coroutineScope = coroutineScope,
                            requester = requester,
                        )
                    }
                },
            textStyle = TextStyle(
                color = textColor,
                fontSize = displayService.getFontSize(15f).sp,
                lineHeight = displayService.getFontSize(20f).sp,
            ),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(
                onDone = {
                    focusManager.clearFocus()
                    onDone()
                }
            ),
            singleLine = false,
            cursorBrush = SolidColor(cursorColor),
            decorationBox = { innerTextField ->
                if (value.isBlank()) {
                    // Shown while value is blank, so text made only of spaces or newlines still
                    // shows the placeholder.
                    Text(
                        text = "请输入",
                        color = placeholderColor,
                        fontSize = displayService.getFontSize(15f).sp,
                    )
                }
                innerTextField()
            },
        )
    }
}

/**
 * The first request fires 120ms after launch and the second 360ms after launch.
 */
private fun bringTextAreaIntoView(
    coroutineScope: CoroutineScope,
    requester: BringIntoViewRequester,
) {
    // Launched rather than suspended in place, because the focus callback that calls this function
    // cannot suspend.
    coroutineScope.launch {
        delay(120)
        requester.bringIntoView()
        delay(240)
        requester.bringIntoView()
    }
}
