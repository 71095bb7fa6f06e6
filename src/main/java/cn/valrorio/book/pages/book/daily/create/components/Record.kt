/*
 * Renders one card of an expense-approval history, taking the record as a typed
 * DailyCreateApprovalRecordViewData, a Map, a JSONObject or a JSON object string. Both public
 * entry points lead to the index/item overload, which normalises the item once through
 * toDailyCreateApprovalRecord and hands that same record to the header (title plus status tag) and
 * the body (proposer row, two remark lines, approver row). The private as* helpers coerce loosely
 * typed values and fall back to defaults instead of throwing, so bad input shows placeholders such
 * as "未知", "无" or "0元" rather than failing.
 */
package cn.valrorio.book.pages.book.daily.create.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.common.services.displayService

import coil.compose.AsyncImage

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import org.json.JSONObject

/**
 * 【模块用途】日常开支申请记录卡片
 * 【核心职责】
 *   1. 渲染申请头（编号 + 状态标签）
 *   2. 渲染申请人 / 金额 / 时间
 *   3. 渲染审批人 / 审批时间 / 备注区
 * 【兼容】
 *   同时兼容 Map 与 DailyCreateApprovalRecordViewData 入参
 * @param params 含 index/item 的参数表
 * @param modifier 外层布局修饰
 */
@Composable
fun DailyCreateRecordCard(
    params: Map<String, Any?>,
    modifier: Modifier = Modifier
) {
    // The index goes through asRecordInt, so 3, "3", 3.0 and "3.7" all give 3, and a missing or
    // unreadable index gives 0. The item is passed on untouched and normalised later.
    DailyCreateRecordCard(
        index = params["index"].asRecordInt(),
        item = params["item"],
        modifier = modifier
    )
}

/**
 * @param index 列表序号
 * @param item 原始记录对象（可为 Map 或 DailyCreateApprovalRecordViewData）
 * @param modifier 外层布局修饰
 */
@Composable
fun DailyCreateRecordCard(
    index: Int = 0,
    item: Any? = DailyCreateApprovalRecordViewData(),
    modifier: Modifier = Modifier
) {
    // 1. 统一转换输入数据
    val data = item.toDailyCreateApprovalRecord()

    // 2. 组装主容器
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(top = 8.dp)
            .background(colorResource(R.color.color_FFFFFF))
            .padding(horizontal = 15.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // 2.1 头部：编号 + 标签
        DailyCreateRecordHeader(index = index, record = data)
        // 2.2 主体：申请与审批信息
        DailyCreateRecordBody(record = data)
    }
}

/**
 * Same parameters and defaults as the index/item overload, to which it only delegates.
 */
@Composable
fun Record(
    index: Int = 0,
    item: Any? = DailyCreateApprovalRecordViewData(),
    modifier: Modifier = Modifier
) {
    DailyCreateRecordCard(index = index, item = item, modifier = modifier)
}

/**
 * 【模块用途】记录卡片头部
 * 【核心逻辑】
 *   1. 展示记录图标与编号标题
 *   2. 按状态显示“已报销/已拒绝”标签
 */
@Composable
private fun DailyCreateRecordHeader(
    index: Int,
    record: DailyCreateApprovalRecordViewData
) {
    // The title uses weight(1f, false): weighted children are measured after the others, so the
    // tag keeps its width. A long title ellipsizes instead of pushing the tag out, and the tag
    // sits right after the title rather than at the far edge.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // 1. 历史记录图标
        Image(
            painter = painterResource(id = R.drawable.approval_record),
            contentDescription = null,
            modifier = Modifier.size(15.dp),
            contentScale = ContentScale.Fit
        )
        // 2. 标题区
        Spacer(modifier = Modifier.width(8.dp))
        Text(
            text = "申请报销历史记录 $index",
            modifier = Modifier.weight(1f, false),
            color = colorResource(R.color.color_606060),
            fontSize = displayService.getFontSize(13f).sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        // 3. 状态标签区
        val tag = stateTag(record)
        // stateTag returns an empty string for every status except "同意" and "拒绝", so those records
        // get no tag and no 8dp start padding either.
        if (tag.isNotBlank()) {
            Text(
                text = tag,
                modifier = Modifier.padding(start = 8.dp),
                color = colorResource(stateTagColorRes(record)),
                fontSize = displayService.getFontSize(12f).sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1
            )
        }
    }
}

/**
 * 【模块用途】记录卡片主体
 * 【核心逻辑】
 *   1. 申请行：申请人、金额、申请时间
 *   2. 申请人备注与审批人备注
 *   3. 审批行：审批人信息与处理时间
 */
@Composable
private fun DailyCreateRecordBody(
    record: DailyCreateApprovalRecordViewData
) {
    // The background is applied before the inner padding, so the grey rounded fill also covers the
    // 10dp padding area.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_F0F0F0), RoundedCornerShape(4.dp))
            .padding(10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // 1. 申请行
        DailyCreateRecordApplyRow(record = record)
        // 2. 申请人备注
        val remarks = record.remarks.ifBlank { "无" }
        // A blank remark shows "无"; the approver reply below follows the same rule.
        Text(
            text = "申请人备注：$remarks",
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp),
            color = Color.Black,
            fontSize = displayService.getFontSize(12f).sp
        )
        // 3. 审批人备注
        val reply = record.reply.ifBlank { "无" }
        Text(
            text = "审批人备注：$reply",
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 4.dp),
            color = Color.Black,
            fontSize = displayService.getFontSize(12f).sp
        )
        // 4. 审批行
        DailyCreateRecordApproverRow(record = record)
    }
}

/**
 * 【模块用途】申请信息行
 * 【核心逻辑】左侧申请人头像，右侧申请人、金额与申请时间
 */
@Composable
private fun DailyCreateRecordApplyRow(
    record: DailyCreateApprovalRecordViewData
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // 1. 申请人头像
        DailyCreateRecordAvatar(portrait = record.proposer.portrait)
        // 2. 申请人与金额
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(start = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The inner Row takes weight(1f), so the price text is measured first and stays pinned
            // at the right end while the name shares only what is left.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(
                    modifier = Modifier.weight(1f),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The name keeps weight(1f, false) so that a long name ellipsizes but the
                    // "(申请人)" label still follows it directly.
                    val name = record.proposer.name.ifBlank { "未知" }
                    Text(
                        text = name,
                        modifier = Modifier.weight(1f, false),
                        color = colorResource(R.color.color_333333),
                        fontSize = displayService.getFontSize(12f).sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    Text(
                        text = "(申请人)",
                        modifier = Modifier.padding(start = 4.dp),
                        color = colorResource(R.color.color_8B8B8B),
                        fontSize = displayService.getFontSize(11f).sp,
                        maxLines = 1
                    )
                }
                // A blank price is shown as "0元". The text colour is chosen only by isSale, either
                // color_C40000 or color_279F45.
                val price = record.price.ifBlank { "0" }
                Text(
                    text = "${price}元",
                    color = colorResource(if (record.isSale) R.color.color_C40000 else R.color.color_279F45),
                    fontSize = displayService.getFontSize(13f).sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.End,
                    maxLines = 1
                )
            }
            // 3. 申请时间与金额标题
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 2.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A value with a date part and a time part gets a weekday name inserted between
                // them. Input with a single part, or a date that cannot be parsed, is shown as
                // given, and blank input becomes "无".
                Text(
                    text = formatRecordCreateTime(record.createTime).ifBlank { "无" },
                    modifier = Modifier.weight(1f),
                    color = colorResource(R.color.color_8B8B8B),
                    fontSize = displayService.getFontSize(11f).sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Text(
                    text = "申请报销金额",
                    color = colorResource(R.color.color_8B8B8B),
                    fontSize = displayService.getFontSize(11f).sp,
                    maxLines = 1
                )
            }
        }
    }
}

/**
 * 【模块用途】审批信息行
 * 【核心逻辑】左侧展示审批人与处理时间，右侧展示审批人头像
 */
@Composable
private fun DailyCreateRecordApproverRow(
    record: DailyCreateApprovalRecordViewData
) {
    // Arrangement.End together with weight(1f, false) on the text column keeps the texts next to
    // the avatar at the right edge. Long texts shrink with an ellipsis instead of pushing the
    // avatar out.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 10.dp),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // 1. 审批信息文案列
        Column(
            modifier = Modifier
                .weight(1f, false)
                .padding(end = 10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.End
        ) {
            Text(
                text = "审批人 ${record.approver.name.ifBlank { "未知" }}",
                color = colorResource(R.color.color_8B8B8B),
                fontSize = displayService.getFontSize(11f).sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // Unlike createTime, handleTime is shown as it stands, with no weekday formatting.
            val handleTime = record.handleTime.ifBlank { "无" }
            Text(
                text = "审批时间 $handleTime",
                modifier = Modifier.padding(top = 2.dp),
                color = colorResource(R.color.color_8B8B8B),
                fontSize = displayService.getFontSize(11f).sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        // 2. 审批人头像
        DailyCreateRecordAvatar(portrait = record.approver.portrait)
    }
}

/**
 * 【模块用途】通用头像渲染
 */
@Composable
private fun DailyCreateRecordAvatar(portrait: String) {
    // A non-blank portrait is loaded with Coil and cropped to a 28dp circle. A blank one falls
    // back to the local drawable, which is not clipped. Both cases use the same 28dp size, so row
    // heights match.
    if (portrait.isNotBlank()) {
        AsyncImage(
            model = portrait,
            contentDescription = null,
            modifier = Modifier
                .size(28.dp)
                .clip(CircleShape),
            contentScale = ContentScale.Crop
        )
    } else {
        Image(
            painter = painterResource(id = R.drawable.portrait_bg),
            contentDescription = null,
            modifier = Modifier.size(28.dp),
            contentScale = ContentScale.Fit
        )
    }
}

/**
 * 【模块用途】状态标签文案
 */
private fun stateTag(data: DailyCreateApprovalRecordViewData): String {
    // The match is exact. Records built from maps have their status trimmed, but a typed record is
    // passed through unchanged, so a status with surrounding spaces there gets no tag.
    return when (data.status) {
        "同意" -> "【已报销】"
        "拒绝" -> "【已拒绝】"
        else -> ""
    }
}

/**
 * Only "拒绝" turns red. Every other status, including "同意", uses the same grey as the title. This
 * is only read when the tag is non-blank.
 */
private fun stateTagColorRes(data: DailyCreateApprovalRecordViewData): Int {
    return if (data.status == "拒绝") R.color.color_C40000 else R.color.color_606060
}

/**
 * 【模块用途】原始数据转标准模型
 */
private fun Any?.toDailyCreateApprovalRecord(): DailyCreateApprovalRecordViewData {
    // A typed record is returned as the same instance, with no trimming or copying of its fields.
    if (this is DailyCreateApprovalRecordViewData) return this
    // Null, numbers, lists, and blank or invalid JSON strings cannot become a map, so each of them
    // yields a default record.
    val map = this.asRecordMap() ?: return DailyCreateApprovalRecordViewData()
    // Missing keys, JSON nulls and nested objects in string fields all become "" before trimming.
    // The booleans accept true, non-zero numbers, "1" and "true" in any case.
    return DailyCreateApprovalRecordViewData(
        status = map["status"].asRecordString().trim(),
        price = map["price"].asRecordString().trim(),
        isSale = map["isSale"].asRecordBoolean(),
        recheck = map["recheck"].asRecordBoolean(),
        remarks = map["remarks"].asRecordString().trim(),
        reply = map["reply"].asRecordString().trim(),
        recheckReply = map["recheckReply"].asRecordString().trim(),
        recheckReply2 = map["recheckReply2"].asRecordString().trim(),
        recheckReply3 = map["recheckReply3"].asRecordString().trim(),
        recheckReply4 = map["recheckReply4"].asRecordString().trim(),
        createTime = map["createTime"].asRecordString().trim(),
        handleTime = map["handleTime"].asRecordString().trim(),
        recheckTime = map["recheckTime"].asRecordString().trim(),
        recheckTime2 = map["recheckTime2"].asRecordString().trim(),
        recheckTime3 = map["recheckTime3"].asRecordString().trim(),
        recheckTime4 = map["recheckTime4"].asRecordString().trim(),
        proposer = map["proposer"].toDailyCreateRecordPerson(),
        approver = map["approver"].toDailyCreateRecordPerson(),
        rechecker = map["rechecker"].toDailyCreateRecordPerson(),
        rechecker2 = map["rechecker2"].toDailyCreateRecordPerson(),
        rechecker3 = map["rechecker3"].toDailyCreateRecordPerson(),
        rechecker4 = map["rechecker4"].toDailyCreateRecordPerson()
    )
}

private fun Any?.toDailyCreateRecordPerson(): DailyCreateRecordPersonInfo {
    // Nested person values may be Maps, JSONObjects or JSON strings; asRecordMap handles each, and
    // anything else gives an empty person.
    val map = this.asRecordMap() ?: return DailyCreateRecordPersonInfo()
    // "portraitUrl" is read only when "portrait" is missing or blank after trimming.
    val portrait = map["portrait"].asRecordString().trim().ifBlank { map["portraitUrl"].asRecordString().trim() }
    // userId goes through asRecordLong: "42" gives 42, true gives 1, and "4.2" or unreadable text
    // gives 0.
    return DailyCreateRecordPersonInfo(
        userId = map["userId"].asRecordLong(),
        name = map["name"].asRecordString().trim(),
        portrait = portrait
    )
}

/**
 * 【模块用途】记录页面创建时间格式化
 * 【核心逻辑】将“yyyy-MM-dd 时间”转换为“yyyy-MM-dd 周x 时间”
 */
private fun formatRecordCreateTime(createTime: String): String {
    val raw = createTime.trim()
    if (raw.isBlank()) return ""
    // Splitting on runs of whitespace tolerates tabs and repeated spaces. Only the first two
    // tokens are used, so any third token is dropped from the output.
    val parts = raw.split(Regex("\\s+"))
    if (parts.size < 2) return raw
    val datePart = parts[0]
    val timePart = parts[1]
    return try {
        // A new formatter is built on each call, so no formatter state is shared between calls.
        // parse ignores trailing text after a readable date, and a date it cannot read throws
        // ParseException, which is caught below.
        val date = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).parse(datePart) ?: return raw
        val calendar = Calendar.getInstance(Locale.CHINA).apply { time = date }
        val weekNames = listOf("周日", "周一", "周二", "周三", "周四", "周五", "周六")
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so subtracting 1 indexes this list,
        // which starts at 周日.
        val weekName = weekNames[calendar.get(Calendar.DAY_OF_WEEK) - 1]
        "$datePart $weekName $timePart"
    } catch (_: Throwable) {
        // Any failure returns the trimmed input rather than an empty string.
        raw
    }
}

/**
 * Map keys are stringified with toString, so a null key becomes "null", and keys that collide
 * after conversion keep the last value. JSONObject values are copied with opt, so JSON nulls stay
 * as JSONObject.NULL for asRecordString to map to the default. Nested JSONObjects stay unconverted
 * until their own asRecordMap call.
 */
private fun Any?.asRecordMap(): Map<String, Any?>? {
    return when (this) {
        is Map<*, *> -> this.entries.associate { (key, value) -> key.toString() to value }
        is JSONObject -> {
            val result = linkedMapOf<String, Any?>()
            this.keys().forEach { key -> result[key] = this.opt(key) }
            result
        }
        is String -> {
            val text = this.trim()
            // Only text that parses as a JSON object succeeds; JSON arrays, plain words or
            // malformed text give null through runCatching.
            if (text.isBlank()) null else runCatching { JSONObject(text).asRecordMap() }.getOrNull()
        }
        else -> null
    }
}

private fun Any?.asRecordString(default: String = ""): String {
    return when {
        // JSONObject.NULL is checked explicitly, because it is neither null nor a String.
        this == null || this == JSONObject.NULL -> default
        this is String -> this
        // Numbers are rendered with toString, so a Double 12.0 shows as "12.0", not "12". Maps,
        // lists and other objects fall to the default.
        this is Number || this is Boolean -> this.toString()
        else -> default
    }
}

/**
 * A Double 3.9 truncates to 3, but the string "3.9" gives the default, because this helper has no
 * decimal fallback, unlike asRecordInt.
 */
private fun Any?.asRecordLong(default: Long = 0L): Long {
    return when (this) {
        is Number -> this.toLong()
        is String -> this.trim().toLongOrNull() ?: default
        is Boolean -> if (this) 1L else 0L
        else -> default
    }
}

private fun Any?.asRecordInt(default: Int = 0): Int {
    return when (this) {
        is Number -> this.toInt()
        is String -> (this.trim().toIntOrNull() ?: this.trim().toDoubleOrNull()?.toInt()) ?: default
        is Boolean -> if (this) 1 else 0
        else -> default
    }
}

/**
 * Numbers are truncated before the test, so 0.5 becomes 0 and reads as false. Strings count only
 * as "1" or "true" in any case; "yes" is false.
 */
private fun Any?.asRecordBoolean(default: Boolean = false): Boolean {
    return when (this) {
        is Boolean -> this
        is Number -> this.toInt() != 0
        is String -> this.trim().lowercase(Locale.ROOT).let { it == "1" || it == "true" }
        else -> default
    }
}
