/*
 * Shows the detail screen of a prize activity with Jetpack Compose and turns loosely typed server
 * responses into PrizeDetailData. ShopPrizeDetailPage keeps one remembered PrizeDetailPageState,
 * asks it to initialise from the navigation params, and hands that same state to stateless private
 * composables that read state.detail and pick labels and sections by prizeType. User actions
 * (back, settings, the like row and both share buttons) go to methods on that state, together with
 * onNavigate or a ShareDrawerController that is shared with the ShareDrawer overlay. The parsing
 * helpers first unwrap nested "data" envelopes. They then read each field through lenient
 * converters that accept decoded Kotlin maps and lists, org.json objects or raw JSON text, and
 * fall back to defaults rather than throwing.
 */
package cn.valrorio.shop.pages.shop.prize.detail

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.ShareDrawer
import cn.valrorio.common.components.ShareDrawerController
import cn.valrorio.common.utils.Uni
import cn.valrorio.shop.R
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.displayService
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.clickable
import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.getDisplayService
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import org.json.JSONArray
import org.json.JSONObject

/**
 * Entry composable of the page; params are only handed to state.initPage, and onNavigate is only
 * passed on to the state's handlers.
 */
@Composable
fun ShopPrizeDetailPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    // 页面状态
    val state = remember { PrizeDetailPageState() }
    // This scope is tied to the composition, so coroutines launched from the share callbacks are
    // cancelled when the page leaves composition.
    val coroutineScope = rememberCoroutineScope()
    
    // 分享抽屉控制器
    val shareDrawerController = remember { ShareDrawerController() }

    // 页面初始化
    LaunchedEffect(params) {
        // The effect is keyed on params, so initialisation runs again whenever a different params
        // map arrives; a false result requests an error toast first and then leaves the page
        // through onBack.
        if (!state.initPage(params)) {
            Uni.showFailToast("页面参数错误")
            onBack()
        }
    }

    DisposableEffect(Unit) {
        onDispose {
        }
    }

    // The Box stacks the bottom bar over the scrolling column instead of below it. That is why the
    // scroll content ends with a 100dp spacer: the bar (a 54dp row plus a divider and the
    // navigation-bar inset) would otherwise cover the last rows.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(color = colorResource(id = R.color.color_F0F0F0))
    ) {
        // 主内容区域
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(color = colorResource(id = R.color.color_F0F0F0)),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // 导航栏
            NavBar(
                title = state.navTitle,
                navBackgroundColor = colorResource(id = R.color.color_FFFFFF),
                titleColor = colorResource(id = R.color.color_333333),
                backIconColor = colorResource(id = R.color.color_333333),
                rightText = "设置",
                rightTextColor = colorResource(id = R.color.color_333333),
                rightTextFontSize = 16,
                onBackClick = { onBack() },
                onRightClick = {
                    // 跳转到设置页面
                    state.onRightSettingClick(onNavigate)
                }
            )

            // 滚动内容区域
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .background(color = colorResource(id = R.color.color_F0F0F0)),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // 奖品头部区域
                PrizeDetailHeader(state = state)

                // 基础信息区域
                PrizeDetailBaseInfo(
                    state = state,
                    onLikeClick = {
                        state.onLikeClick(onNavigate)
                    }
                )

                // 根据奖品类型显示不同内容
                if (state.detail.prizeType != 3) {
                    // 抽奖记录区域
                    PrizeRecordContent(state = state)
                } else {
                    // 猜我喜欢内容
                    PrizeLikeContent(state = state)
                }

                // 底部占位
                Spacer(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(100.dp)
                        .background(color = colorResource(id = R.color.color_F0F0F0))
                )
            }
        }
        
        // 底部按钮（悬浮在页面底部）
        PrizeDetailBottomBar(
            detail = state.detail,
            modifier = Modifier.align(Alignment.BottomCenter),
            onShareResult = {
                // 分享中奖名单
                coroutineScope.launch {
                    // Both share handlers run inside a coroutine from the remembered scope and
                    // also receive that scope and the drawer controller, which is the same
                    // instance given to the ShareDrawer at the end of the Box.
                    state.onShareResult(coroutineScope, shareDrawerController)
                }
            },
            onShare = {
                // 分享抽奖
                coroutineScope.launch {
                    state.onShare(coroutineScope, shareDrawerController, onNavigate)
                }
            }
        )
        
        // 分享抽屉底部弹窗
        ShareDrawer(controller = shareDrawerController)
    }
}

// 页面路由常量
private const val IDCARD_ROUTE = "pages/payment/idcard/idcard"
private const val LIKE_LIST_ROUTE = "pages/shop/prize/like_list/like_list"
private const val SETTING_ROUTE = "pages/shop/prize/setting/setting"
private const val SMS_OMIT_ROUTE = "pages/payment/sms/omit"

/**
 * The composable header of the prize detail screen.
 */
@Composable
private fun PrizeDetailHeader(state: PrizeDetailPageState) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(id = R.color.color_FFFFFF))
            .padding(horizontal = 15.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Prize type 2: like first, then draw; 3: like activity; anything else: direct draw
        Text(
            text = when (state.detail.prizeType) {
                2 -> "先点赞后抽奖"
                3 -> "点赞活动"
                else -> "直接抽奖"
            },
            color = colorResource(id = R.color.color_000000),
            fontSize = displayService.getFontSize(18f).sp,
            fontWeight = FontWeight.Bold
        )
        // The status text is optional. When it is empty, nothing follows the type title; otherwise
        // it is shown in parentheses, coloured color_31B830 only when detail.status is 1 and black
        // for every other status.
        if (state.statusText.isNotEmpty()) {
            Text(
                text = "(${state.statusText})",
                modifier = Modifier.padding(start = 4.dp),
                color = if (state.detail.status == 1) colorResource(id = R.color.color_31B830) else colorResource(id = R.color.color_000000),
                fontSize = displayService.getFontSize(18f).sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

// Base information block of a prize activity; like activities (prizeType 3) use their own labels.
@Composable
private fun PrizeDetailBaseInfo(
    state: PrizeDetailPageState,
    onLikeClick: () -> Unit,
) {
    // Rows appear in a fixed order: number, initiator, start and end time, then exactly one of the
    // draw-count or like-target rows, the like progress row only for prizeType 2, and remarks
    // last.
    androidx.compose.foundation.layout.Column(
        modifier = Modifier.fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
            .padding(vertical = 5.dp)
    ) {
        PrizeDetailInfoRow(
            label = if (state.detail.prizeType == 3) "点赞活动编号" else "抽奖活动编号",
            value = state.detail.num
        )
        // Name and phone are joined with a space and trimmed, so a missing name or phone leaves no
        // stray space and both missing gives an empty value.
        PrizeDetailInfoRow(
            label = if (state.detail.prizeType == 3) "新建点赞活动发起人" else "新建抽奖活动发起人",
            value = "${state.detail.userInfo.name} ${state.detail.userInfo.phone}".trim()
        )
        // Start and end times are shortened by parsePrizeTime, which drops the part from the last
        // colon on.
        PrizeDetailInfoRow(
            label = if (state.detail.prizeType == 3) "点赞活动发起时间" else "抽奖活动发起时间",
            value = parsePrizeTime(state.detail.startTime)
        )
        PrizeDetailInfoRow(
            label = if (state.detail.prizeType == 3) "点赞活动结束时间" else "抽奖活动结束时间",
            value = parsePrizeTime(state.detail.endTime)
        )
        if (state.detail.prizeType != 3) {
            // prizeTimes is a string that parseDetailData defaults to "1", so an activity without
            // that field shows "1次/人".
            PrizeDetailInfoRow(
                label = "设置抽奖次数",
                value = "${state.detail.prizeTimes}次/人"
            )
        }
        if (state.detail.prizeType == 3) {
            PrizeDetailInfoRow(
                label = "设置点赞达标数",
                value = "${state.detail.likeCount}点赞"
            )
        }
        // Only prizeType 2 shows like progress, and the whole 25dp row is clickable; it calls
        // onLikeClick, which the page wires to state.onLikeClick with onNavigate. With likeCount
        // 10 and finishCount 3 the row reads "10 点赞 已达标3人".
        if (state.detail.prizeType == 2) {
            androidx.compose.foundation.layout.Row(
                modifier = androidx.compose.ui.Modifier
                    .fillMaxWidth()
                    .height(25.dp)
                    .clickable { onLikeClick() }
                    .padding(horizontal = 15.dp),
                verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
                horizontalArrangement = androidx.compose.foundation.layout.Arrangement.SpaceBetween
            ) {
                androidx.compose.material3.Text(
                    text = "点赞达标数和人数",
                    color = colorResource(R.color.color_000000),
                    fontSize = getDisplayService().getFontSize(14.0F).sp
                )
                androidx.compose.foundation.layout.Row(
                    verticalAlignment = androidx.compose.ui.Alignment.CenterVertically
                ) {
                    androidx.compose.material3.Text(
                        text = "${state.detail.likeCount} 点赞 已达标${state.finishCount}人",
                        color = colorResource(R.color.color_000000),
                        fontSize = getDisplayService().getFontSize(14.0F).sp
                    )
                    Icon(
                        symbol = "\ueac3",
                        iconSize = 14.0F,
                        iconColor = colorResource(R.color.color_000000),
                        modifier = androidx.compose.ui.Modifier.padding(start = 4.dp)
                    )
                }
            }
        }
        // Blank or whitespace-only remarks display "无", and multiline gives long remarks up to
        // three lines instead of one.
        PrizeDetailInfoRow(
            label = "活动备注",
            value = state.detail.remarks.ifBlank { "无" },
            multiline = true
        )
    }
}

/** 信息行：左侧标签，右侧数值右对齐；multiline 时数值最多三行，否则固定 25dp 高单行。 */
@Composable
private fun PrizeDetailInfoRow(
    label: String,
    value: String,
    multiline: Boolean = false,
) {
    // Label and value share the width left after padding in a 1 : 1.8 weight ratio, so the label
    // gets about 36% and the value about 64%. The value's 8dp start padding is applied after its
    // weight, so it sits inside that share.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(
                if (multiline) Modifier.padding(vertical = 4.dp)
                else Modifier.height(25.dp)
            )
            .padding(horizontal = 15.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            color = colorResource(R.color.color_000000),
            fontSize = getDisplayService().getFontSize(14f).sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        Text(
            text = value,
            modifier = Modifier
                .weight(1.8f)
                .padding(start = 8.dp),
            color = colorResource(R.color.color_A9A9A9),
            fontSize = getDisplayService().getFontSize(14f).sp,
            textAlign = TextAlign.End,
            overflow = TextOverflow.Ellipsis,
            maxLines = if (multiline) 3 else 1,
        )
    }
}

// Prize record section: the settings list, the draw summary row and the list of
// draw records.
@Composable
private fun PrizeRecordContent(state: PrizeDetailPageState) {
    // Shown for every prizeType except 3: the settings rows, an 8dp color_C40000 band, a summary
    // header, then one row per record.
    Column(
        modifier = Modifier
            .fillMaxWidth()
    ) {
        HorizontalDivider(
            thickness = 1.dp,
            color = colorResource(R.color.color_F0F0F0),
        )
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(colorResource(R.color.color_FFFFFF))
                .padding(vertical = 5.dp),
        ) {
            // Rows are composed with forEach in a plain Column rather than a lazy list, so every
            // setting row is built at once and scrolls with the page's verticalScroll.
            state.detail.settingList.forEach { item ->
                PrizeSettingRow(item)
            }
        }

        Spacer(
            modifier = Modifier
                .fillMaxWidth()
                .height(8.dp)
                .background(colorResource(R.color.color_C40000)),
        )

        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .fillMaxWidth()
                .height(50.dp)
                .background(colorResource(R.color.color_FFFFFF))
                .padding(horizontal = 15.dp),
        ) {
            // The summary pairs state.recordPersons with the number of records, so 4 persons and 7
            // records give "已抽奖4人/7次". Its 100dp width and the two weight-1 headers after it line
            // up with the phone, product and time columns of PrizeRecordRow.
            Text(
                text = "已抽奖${state.recordPersons}人/${state.detail.recordList.size}次",
                color = colorResource(R.color.color_000000),
                fontSize = getDisplayService().getFontSize(14f).sp,
                modifier = Modifier.width(100.dp),
            )
            Text(
                text = "中奖结果",
                color = colorResource(R.color.color_000000),
                fontSize = getDisplayService().getFontSize(14f).sp,
                modifier = Modifier.weight(1f),
            )
            Text(
                text = "抽奖时间",
                color = colorResource(R.color.color_000000),
                fontSize = getDisplayService().getFontSize(14f).sp,
                modifier = Modifier.weight(1f),
                textAlign = TextAlign.End,
            )
        }

        // Every record row is also composed eagerly, so a long record list lengthens the single
        // scrolling column.
        state.detail.recordList.forEach { item ->
            PrizeRecordRow(item)
        }
    }
}

/**
 * One prize setting per row: name and value on the left share the remaining width, and the win
 * probability on the right keeps at least 94dp so it stays readable when the name is long.
 */
@Composable
private fun PrizeSettingRow(item: PrizeSettingItem) {
    Row(
        modifier = Modifier.fillMaxWidth().height(25.dp).padding(horizontal = 15.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {

        Row(modifier = Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
            Text(item.attributeName + "：",
                color = colorResource(R.color.color_000000), fontSize = displayService.getFontSize(14f).sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
            Text(item.attributeValue, color = colorResource(R.color.color_A9A9A9), fontSize = displayService.getFontSize(14f).sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
        }
        // attributeRate is inserted as received, so "12.5" shows as "中奖概率12.5%" and an empty rate
        // shows as "中奖概率%".
        Text("中奖概率" + item.attributeRate + "%", modifier = Modifier.widthIn(min = 94.dp), color = colorResource(R.color.color_A9A9A9),
            fontSize = displayService.getFontSize(14f).sp, textAlign = TextAlign.End, overflow = TextOverflow.Ellipsis, maxLines = 1)
    }
}

/**
 * One draw record followed by a thin divider; the phone is masked by parsePrizePhone, and the time
 * keeps its seconds through parsePrizeTimeFull.
 */
@Composable
private fun PrizeRecordRow(item: PrizeRecordItem) {
    // The time text has no maxLines and uses Clip with soft wrap, so a long timestamp wraps onto
    // more lines and makes the row taller instead of ending in an ellipsis, while phone and
    // product stay on one line.
    Column(modifier = Modifier.fillMaxWidth().background(colorResource(R.color.color_FFFFFF)), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {

        //手机号码、产品名称、时间
        Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 15.dp, vertical = 5.dp), verticalAlignment = Alignment.CenterVertically) {
            //手机号码
            Text(parsePrizePhone(item.phone), modifier = Modifier.width(100.dp), color = colorResource(R.color.color_A9A9A9),
                fontSize = displayService.getFontSize(14f).sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
            //产品名称
            Text(item.pname, modifier = Modifier.weight(1f), color = colorResource(R.color.color_C40000),
                fontSize = displayService.getFontSize(14f).sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
            //时间
            Text(parsePrizeTimeFull(item.time), modifier = Modifier.weight(1f), color = colorResource(R.color.color_A9A9A9),
                fontSize = displayService.getFontSize(14f).sp, textAlign = TextAlign.End, lineHeight = displayService.getFontSize(16f).sp, overflow = TextOverflow.Clip, softWrap = true)
        }

        HorizontalDivider(thickness = 0.5.dp, color = colorResource(R.color.color_DCDCDC))
    }
}

/**
 * The bar is drawn over the page content. Background comes before navigationBarsPadding, so the
 * white fill extends under the system navigation bar while the buttons sit above it.
 */
@Composable
private fun PrizeDetailBottomBar(
    detail: PrizeDetailData,
    modifier: Modifier = Modifier,
    onShareResult: () -> Unit,
    onShare: () -> Unit
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
            .navigationBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        HorizontalDivider(thickness = 0.5.dp, color = colorResource(R.color.color_DCDCDC))
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(54.dp)
                .padding(horizontal = 15.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // For prizeType 3 only the share button is shown and it takes the full width; other
            // types get two equal buttons with a 15dp gap between them.
            if (detail.prizeType != 3) {
                PrizeShareButton(
                    text = "分享中奖名单",
                    backgroundColor = colorResource(R.color.color_F68B00),
                    onClick = onShareResult,
                    modifier = Modifier.weight(1f)
                )
                Spacer(modifier = Modifier.width(15.dp))
            }
            // Status 2 only turns the button grey; it stays clickable and still calls onShare.
            PrizeShareButton(
                text = if (detail.prizeType == 3) "分享点赞" else "分享抽奖",
                backgroundColor = if (detail.status == 2) colorResource(R.color.color_A9A9A9) else colorResource(R.color.color_C40000),
                onClick = onShare,
                modifier = Modifier.weight(1f)
            )
        }
    }
}

@Composable
private fun PrizeShareButton(
    text: String,
    backgroundColor: Color,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // A 21dp corner radius is half of the 42dp height, which gives fully rounded ends. Clip comes
    // before background and clickable, so both the fill and the touch feedback follow the rounded
    // shape.
    Box(
        modifier = modifier
            .height(42.dp)
            .clip(RoundedCornerShape(21.dp))
            .background(backgroundColor)
            .clickable { onClick() },
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            color = Color.White,
            fontSize = displayService.getFontSize(15f).sp,
            fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = 1
        )
    }
}

// Helpers that parse the server response into prize detail data, and the generic
// value converters used by that parsing.
fun parseDetailData(value: Any?): PrizeDetailData? {
    // Returns null only when the unwrapped payload is not an object. Every missing or mistyped
    // field then falls back to a default: prizeType 1, status and personType -1, prizeTimes "1",
    // other numbers 0, strings empty and lists empty.
    val root = value.extractDataNode().asMap() ?: return null
    // userInfo may be absent or not an object; the ?. calls then yield nulls, which asString turns
    // into an empty name and phone.
    val userInfo = root["userInfo"].asMap()
    return PrizeDetailData(
        id = root["id"].asLong(),
        num = root["num"].asString(),
        prizeType = root["prizeType"].asInt(1),
        status = root["status"].asInt(-1),
        userInfo = PrizeUserInfo(userInfo?.get("name").asString(), userInfo?.get("phone").asString()),
        startTime = root["startTime"].asString(),
        endTime = root["endTime"].asString(),
        prizeTimes = root["prizeTimes"].asString("1"),
        likeCount = root["likeCount"].asInt(),
        remarks = root["remarks"].asString(),
        personType = root["personType"].asInt(-1),
        phoneList = root["phoneList"].asMapList().map { PrizePhoneItem(it["phone"].asString()) },
        settingList = root["settingList"].asMapList().map {
            // Arguments are positional, so their order must match the PrizeSettingItem
            // constructor. Each list may arrive as a decoded list, a JSONArray or JSON text, and
            // entries that are not objects are dropped.
            PrizeSettingItem(it["attributeName"].asString(), it["attributeValue"].asString(), it["attributeRate"].asString())
        },
        recordList = root["recordList"].asMapList().map {
            // likeList below is two levels deep: each group carries a phone and its own likes
            // list, and both levels are parsed the same lenient way.
            PrizeRecordItem(it["phone"].asString(), it["pname"].asString(), it["time"].asString())
        },
        likeList = root["likeList"].asMapList().map { person ->
            PrizeLikeGroup(person["phone"].asString(), person["likes"].asMapList().map { PrizeLikeItem(it["phone"].asString(), it["time"].asString()) })
        }
    )
}

/**
 * Turns dashes into slashes and removes everything from the last colon on, so text shaped
 * "yyyy-MM-dd HH:mm:ss" becomes "yyyy/MM/dd HH:mm". The cut is made at the last colon whatever
 * comes before it, so text already ending in HH:mm keeps only HH. Text without a colon, or with
 * its only colon first, gets just the dash replacement.
 */
private fun parsePrizeTime(time: String): String {
    if (time.isBlank()) return ""
    val normalized = time.replace("-", "/")
    val idx = normalized.lastIndexOf(':')
    return if (idx > 0) normalized.substring(0, idx) else normalized
}

/**
 * Only swaps dashes for slashes and keeps the seconds; empty input returns empty.
 */
internal fun parsePrizeTimeFull(time: String): String {
    return time.replace("-", "/")
}

internal fun parsePrizePhone(phone: String): String {
    // Strings of 11 characters or more are masked, so "13812345678" becomes "138****5678" and
    // "8613812345678" becomes "861****5678".
    if (phone.isBlank() || phone.length < 11) return phone
    return phone.take(3) + "****" + phone.takeLast(4)
}

/**
 * Prefers "code", then falls back to "status" and then 0. A numeric string counts, so
 * {"code":"200"} gives 200, while {"code":"x","status":5} gives 5 because the unparsable code uses
 * the status as its default.
 */
internal fun Map<String, Any?>.responseCode(): Int = this["code"].asInt(this["status"].asInt())

/**
 * A non-blank "msg" wins; otherwise "message" is used. defaultValue applies only when "message" is
 * absent, null or not a string, number or boolean, so {"message":""} returns an empty string
 * rather than the default.
 */
internal fun Map<String, Any?>.responseMsg(defaultValue: String): String {
    return this["msg"].asString().ifBlank { this["message"].asString(defaultValue) }
}

// Unwraps nested "data" envelopes, at most four levels deep.
internal fun Any?.extractDataNode(): Any? {
    var current = this
    repeat(4) {
        // Each level may be a map, a JSONObject or JSON text. Unwrapping stops at the first value
        // that is not an object or has no "data" key, and that value is returned as it was,
        // possibly still as unparsed text; {"code":0,"data":{"id":1}} yields the inner {"id":1}.
        val map = current.parseJsonValue().asMap() ?: return current
        if (!map.containsKey("data")) return current
        current = map["data"]
    }
    // After four unwraps the value is returned even if it still holds a "data" key.
    return current
}

/**
 * Only strings whose trimmed text starts with "{" or "[" are parsed; other strings and already
 * decoded values pass through. Parsed results are org.json JSONObject or JSONArray rather than
 * Kotlin collections, and asMap and the list helpers convert them.
 */
internal fun Any?.parseJsonValue(): Any? {
    if (this !is String) return this
    val text = this.trim()
    if (text.isEmpty()) return this
    if (!text.startsWith("{") && !text.startsWith("[")) return this
    return try {
        if (text.startsWith("{")) JSONObject(text) else JSONArray(text)
    } catch (e: Exception) {
        // On malformed JSON the original untrimmed string comes back, so callers see a plain
        // string and fall back to their defaults.
        this
    }
}

/**
 * Elements that are not objects are dropped, so [{"a":1}, 5, "x"] yields one map. A string element
 * holding JSON object text is parsed by asMap and kept, and non-list input gives an empty list.
 */
private fun Any?.asMapList(): List<Map<String, Any?>> {
    val parsed = this.parseJsonValue()
    return when (parsed) {
        is List<*> -> parsed.mapNotNull { it.asMap() }
        is JSONArray -> (0 until parsed.length()).mapNotNull { parsed.opt(it).asMap() }
        else -> emptyList()
    }
}

/**
 * Keeps every element as it is, including nested JSONObject values and JSONObject.NULL for JSON
 * nulls; non-list input gives an empty list.
 */
internal fun Any?.asAnyList(): List<Any?> {
    val parsed = this.parseJsonValue()
    return when (parsed) {
        is List<*> -> parsed
        is JSONArray -> (0 until parsed.length()).map { parsed.opt(it) }
        else -> emptyList()
    }
}

/**
 * A JSONObject is converted one level only: nested objects and arrays stay JSONObject and
 * JSONArray. That is why parseDetailData reads them again through asMap and asMapList.
 */
internal fun Any?.asMap(): Map<String, Any?>? {
    val parsed = this.parseJsonValue()
    return when (parsed) {
        is Map<*, *> -> parsed as Map<String, Any?>
        is JSONObject -> parsed.keys().asSequence().associateWith { parsed.opt(it) }
        else -> null
    }
}

/**
 * org.json represents JSON null as JSONObject.NULL rather than Kotlin null, so both map to
 * defaultValue. Numbers use their toString, so a Double 1.0 gives "1.0" and a Long 5 gives "5";
 * maps, lists and other types give defaultValue.
 */
internal fun Any?.asString(defaultValue: String = ""): String {
    if (this == null || this == JSONObject.NULL) return defaultValue
    return when (this) {
        is String -> this
        is Number -> this.toString()
        is Boolean -> if (this) "true" else "false"
        else -> defaultValue
    }
}

internal fun Any?.asInt(defaultValue: Int = 0): Int {
    return when (this) {
        is Int -> this
        is Long -> this.toInt()
        is Double -> this.toInt()
        is Float -> this.toInt()
        is Number -> this.toInt()
        is String -> this.toDoubleOrNull()?.toInt() ?: defaultValue
        else -> defaultValue
    }
}

/**
 * Uses the same rules as asInt at Long width. A numeric string passes through Double first, so
 * integers beyond 2^53 can be rounded: "9007199254740993" gives 9007199254740992.
 */
internal fun Any?.asLong(defaultValue: Long = 0L): Long {
    return when (this) {
        is Long -> this
        is Int -> this.toLong()
        is Double -> this.toLong()
        is Float -> this.toLong()
        is Number -> this.toLong()
        is String -> this.toDoubleOrNull()?.toLong() ?: defaultValue
        else -> defaultValue
    }
}

/**
 * Any number is truncated to Int before the zero test, so 0.5 counts as false and 2 as true.
 * Strings are trimmed and lower-cased; "1", "true" and "是" give true, "0", "false" and "否" give
 * false, and any other string, such as "yes", gives defaultValue.
 */
internal fun Any?.asBoolean(defaultValue: Boolean = false): Boolean {
    return when (this) {
        is Boolean -> this
        is Number -> this.toInt() != 0
        is String -> when (this.trim().lowercase()) {
            "1", "true", "是" -> true
            "0", "false", "否" -> false
            else -> defaultValue
        }
        else -> defaultValue
    }
}
