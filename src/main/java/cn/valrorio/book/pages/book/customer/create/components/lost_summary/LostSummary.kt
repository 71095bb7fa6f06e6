/*
 * Builds the lost-customer summary section: a white editor block with two capped text areas for
 * the reason and the takeaway, followed by one detail card for each record that is not pending
 * approval, all inside one vertically scrolling column. Typed text is held in local state and
 * passed up through the caller's callbacks, and it is overwritten when the caller supplies a
 * different value. Record maps are read with firstText, which tries fallback keys in order and
 * turns values into trimmed strings. displayText then shows "无" for anything blank.
 */
package cn.valrorio.book.pages.book.customer.create.components.lost_summary

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.components.ImageThumb
import cn.valrorio.common.services.getDisplayService
import kotlin.math.ceil

/**
 * 流失总结模块：展示和输入流失原因、总结启示，并列出已审批的流失记录。
 */
@Composable
fun LostSummary(
    lostReason: String = "",
    lostSummary: String = "",
    records: List<Map<String, Any?>> = emptyList(),
    editable: Boolean = true,
    modifier: Modifier = Modifier,
    onLostReasonChange: (String) -> Unit = {},
    onLostSummaryChange: (String) -> Unit = {}
) {
    // 输入框采用本地状态承接键盘输入，外部值变化时再同步到本地状态；每次输入同时回传父组件。
    var reasonText by remember { mutableStateOf(lostReason) }
    var summaryText by remember { mutableStateOf(lostSummary) }
    // The effect restarts only when the caller passes a new value, and it runs after composition,
    // so the frame that first receives a new value still shows the old local text. The inequality
    // check skips the write when the value is just the caller echoing what the user typed.
    LaunchedEffect(lostReason) { if (reasonText != lostReason) reasonText = lostReason }
    LaunchedEffect(lostSummary) { if (summaryText != lostSummary) summaryText = lostSummary }
    // Keying remember on the callback rebuilds the wrapper when the parent passes a new lambda, so
    // a stale callback is never invoked. The local state is set before the parent hears of the
    // change.
    val reasonChange = remember(onLostReasonChange) { { value: String -> reasonText = value; onLostReasonChange(value) } }
    val summaryChange = remember(onLostSummaryChange) { { value: String -> summaryText = value; onLostSummaryChange(value) } }
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .background(colorResource(R.color.color_F0F0F0))
    ) {
        // The editor is given the local texts rather than the raw parameters, so typing shows at
        // once even if the parent recomposes late.
        LostSummaryEditorBlock(reasonText, summaryText, editable, reasonChange, summaryChange)
        // Filtering happens at composition. A record whose approveStatus trims to "待审批" is
        // skipped, while a record with no status at all reads as "" and is shown.
        records.forEach { if (shouldShowRecord(it)) RecordCard(it) }
        Spacer(modifier = Modifier.height(90.dp))
    }
}

@Composable
private fun LostSummaryEditorBlock(reasonText: String, summaryText: String, editable: Boolean, onReasonChange: (String) -> Unit, onSummaryChange: (String) -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
            .padding(start = 15.dp, top = 0.dp, end = 15.dp, bottom = 15.dp)
    ) {
        SectionTitle("流失原因", Modifier.padding(top = 10.dp, bottom = 8.dp))
        LostTextArea(reasonText, "填写原因", editable, onReasonChange)

        SectionTitle("总结启示", Modifier.padding(top = 14.dp, bottom = 8.dp))
        LostTextArea(summaryText, "填写启示", editable, onSummaryChange)
    }
}

@Composable
private fun SectionTitle(text: String, modifier: Modifier = Modifier) {
    Text(
        text = text,
        modifier = modifier.fillMaxWidth(),
        color = colorResource(R.color.color_272727),
        fontSize = getDisplayService().getFontSize(16f).sp,
        fontWeight = FontWeight.Bold
    )
}

@Composable
private fun LostTextArea(value: String, placeholder: String, editable: Boolean, onValueChange: (String) -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_F0F0F0), shape = RoundedCornerShape(2.dp))
            .padding(8.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // 输入内容最多保留 500 个字符后回传父组件；输入框高度随内容行数增长。
        val textStyle = TextStyle(
            color = colorResource(R.color.color_333333),
            fontSize = getDisplayService().getFontSize(13f).sp,
            lineHeight = getDisplayService().getFontSize(19f).sp
        )
        val keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text)
        // The limit applies to what reaches the parent and the local state. For example, pasting
        // 600 characters leaves only the first 500 in the field.
        val changeValue = remember(onValueChange) { { next: String -> onValueChange(next.take(500)) } }
        BasicTextField(
            value = value,
            onValueChange = changeValue,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = inputHeight(value).dp),
            enabled = editable,
            readOnly = false,
            textStyle = textStyle,
            keyboardOptions = keyboardOptions,
            decorationBox = { innerTextField ->
                Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                    // The placeholder is drawn only while the value is empty, stacked under the
                    // real text field in the same top-start box.
                    if (value.isEmpty()) {
                        Text(
                            text = placeholder,
                            color = colorResource(R.color.color_A9A9A9),
                            fontSize = getDisplayService().getFontSize(13f).sp,
                            lineHeight = getDisplayService().getFontSize(19f).sp
                        )
                    }
                    innerTextField()
                }
            }
        )
    }
}

@Composable
private fun RecordCard(record: Map<String, Any?>) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 5.dp)
            .background(colorResource(R.color.color_FFFFFF))
            .padding(start = 15.dp, top = 12.dp, end = 15.dp, bottom = 12.dp)
    ) {
        // Keys are tried left to right. If failTime is blank but time has text, the time value is
        // shown.
        DetailRow("流失时间：", firstText(record, "failTime", "time", "createTime"))
        DetailRow("流失原因：", firstText(record, "failReason", "reason"), topAlign = true)
        DetailRow("总结启示：", firstText(record, "failSummary", "summary"), topAlign = true)
        PersonRow("操作人：", firstText(record, "failName", "name"), firstText(record, "failPortrait", "portrait"))

        // Padding comes before height and background, so the row takes 25dp in total but only the
        // inner 1dp line is painted.
        Spacer(modifier = Modifier.fillMaxWidth().padding(top = 12.dp, bottom = 12.dp).height(1.dp).background(colorResource(R.color.color_F0F0F0)))

        // The status is read once so that the displayed text and its colour always match.
        val approveStatus = firstText(record, "approveStatus")
        DetailRow("审批时间：", firstText(record, "approveTime"))
        // Only a status that trims to "通过" gets the green colour, and every other value, including
        // an empty one, is red.
        DetailRow("审批状态：", approveStatus, valueColorRes = statusColorRes(approveStatus))
        DetailRow("审批备注：", firstText(record, "approveRemarks", "remarks"), topAlign = true)
        PersonRow("审批人：", firstText(record, "approveName"), firstText(record, "approvePortrait"))
    }
}

@Composable
private fun DetailRow(label: String, value: String, valueColorRes: Int = R.color.color_333333, topAlign: Boolean = false) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 5.dp),
        verticalAlignment = if (topAlign) Alignment.Top else Alignment.CenterVertically
    ) {
        // The fixed 72dp label width keeps the values of every row aligned in one column.
        Text(text = label, modifier = Modifier.width(72.dp), color = colorResource(R.color.color_606060), fontSize = getDisplayService().getFontSize(14f).sp)
        // weight(1f) gives the value all the remaining width, so long text wraps under itself
        // instead of pushing the label.
        Text(text = displayText(value), modifier = Modifier.weight(1f), color = colorResource(valueColorRes), fontSize = getDisplayService().getFontSize(14f).sp, textAlign = TextAlign.Start, lineHeight = getDisplayService().getFontSize(20f).sp)
    }
}

@Composable
private fun PersonRow(label: String, name: String, portrait: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 5.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(text = label, modifier = Modifier.width(72.dp), color = colorResource(R.color.color_606060), fontSize = getDisplayService().getFontSize(14f).sp)
        Row(modifier = Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
            // src receives either a drawable id or a URL string from avatarSource. The 12.5dp
            // radius is half the 25dp size, which makes the avatar a circle.
            ImageThumb(src = avatarSource(portrait), imageWidth = 25.dp, imageHeight = 25.dp, imageBorderRadius = 12.5.dp, objectFit = ContentScale.Crop)
            Text(text = displayText(name), modifier = Modifier.padding(start = 8.dp), color = colorResource(R.color.color_333333), fontSize = getDisplayService().getFontSize(14f).sp)
        }
    }
}

/**
 * Only an exact match after trimming hides a record, so a variant spelling of the status is still
 * shown.
 */
private fun shouldShowRecord(record: Map<String, Any?>): Boolean = firstText(record, "approveStatus").trim() != "待审批"

private fun statusColorRes(status: String): Int = when (status.trim()) {
    "通过" -> R.color.color_279F45
    else -> R.color.color_C40000
}

/**
 * A blank or whitespace-only URL falls back to the bundled portrait drawable, and any other value
 * is passed on trimmed.
 */
private fun avatarSource(url: String): Any {
    val value = url.trim()
    return if (value.isEmpty()) R.drawable.portrait else value
}

/**
 * A key that is missing, null, or holds a type asString does not handle counts as blank, and the
 * search moves on. With no non-blank match the result is "".
 */
private fun firstText(map: Map<String, Any?>, vararg keys: String): String {
    keys.forEach { key ->
        val value = map[key].asString().trim()
        if (value.isNotEmpty()) return value
    }
    return ""
}

/**
 * Whitespace-only input is treated as empty, so a value of "  " displays as "无".
 */
private fun displayText(value: String, fallback: String = "无"): String {
    val text = value.trim()
    return if (text.isEmpty()) fallback else text
}

// 按每行约 26 个汉字宽度估算行数，得出输入框最小高度
private fun inputHeight(text: String): Int {
    // Within each line, a CJK ideograph counts as 1 and any other character counts as 0.5, and
    // every line, even an empty one, counts at least 1. For example, "abc\n中文" gives widths 1.5
    // and 2, which is 1 line each and 2 lines in total.
    val lines = text.split("\n").sumOf { line ->
        val width = line.sumOf { if (it.isChineseChar()) 1.0 else 0.5 }
        if (width <= 0) 1 else ceil(width / 26.0).toInt()
    }
    // Each line adds 13 plus a gap of 3 between lines, on top of a fixed 25. For 2 lines that
    // gives 26+3+25=54, which is raised to 125. The floor stops applying at 7 lines, which gives
    // 134.
    return (lines * 13 + (lines - 1) * 3 + 25).coerceAtLeast(125)
}

/**
 * Numbers use toString, so 3.0 becomes "3.0". Maps, lists and other types become "", so they read
 * as missing.
 */
private fun Any?.asString(): String = when (this) {
    null -> ""
    is String -> this
    is Number -> this.toString()
    is Boolean -> if (this) "true" else "false"
    else -> ""
}

/**
 * Only the basic CJK Unified Ideographs range is counted, so full-width punctuation and other
 * characters weigh 0.5 in inputHeight.
 */
private fun Char.isChineseChar(): Boolean = this.code in 0x4E00..0x9FA5
