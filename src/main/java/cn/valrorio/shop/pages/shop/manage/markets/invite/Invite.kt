/*
 * Shows a page where the user picks some of their own shops and asks to join a market named by an
 * invite. On first composition it reads the current user id, loads the user's shops filtered to
 * manager roles not already flagged as market, then parses the invite token from the route params
 * into an inviter id and a market id and fetches the invite details. A bad token or a failed fetch
 * opens a dialog whose confirm button goes back. Tapping a row flips that shop's selected flag in
 * the shared shops state, and the bottom button posts the selected shop ids with the user and
 * market ids. Loosely typed response values pass through the private as* helpers at the end of the
 * file.
 */
package cn.valrorio.shop.pages.shop.manage.markets.invite

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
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

import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.shopService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import cn.valrorio.shop.R

import coil.compose.AsyncImage

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

/**
 * Header card state; the defaults are what the header shows until the invite info call succeeds,
 * and they stay if it fails.
 */
private data class MarketInviteInfo(
    val name: String = "",
    val storeId: Long = 0L,
    val storeName: String = "我的市场",
    val storePortrait: String = DEFAULT_MARKET_PORTRAIT,
    val number: String = ""
)


/*
这是一个申请加入市场的页面
* */
@Composable
fun ShopManageMarketsInvitePage(
    params: Map<String,Any?> = emptyMap(),
    onBack : () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
){
    //获取日志实例
    val logger = remember { Logger("ShopManageMarketsInvitePage") }

    // Scope for the apply request launched from a click; Compose cancels it when the page leaves
    // composition, so the delayed onBack after a successful apply does not run once the page is
    // gone.
    val coroutineScope = rememberCoroutineScope()

    val scrollState = rememberScrollState()

    // Lets initPage run only once while this page stays in composition, even if a new params map
    // relaunches the LaunchedEffect.
    var initialized = remember { mutableStateOf(false) }

    // API 专用字段
    var userId = remember { mutableStateOf(0L) }
    // Both ids are written only by parseInviteToken and stay 0 when the token is rejected, in
    // which case no invite request is made.
    var inviteUserId = remember { mutableStateOf(0L) }
    var marketId = remember { mutableStateOf(0L) }
    var info = remember { mutableStateOf(MarketInviteInfo()) }
    var shops = remember { mutableStateOf(emptyList<InviteShopItem>()) }
    // True while the apply request is in flight; it blocks re-entry in applyJoinMarket and greys
    // out the bottom button.
    var applying = remember { mutableStateOf(false) }

    // Returns the first non-blank value among the keys in this fixed order, e.g. {"data" to " ",
    // "token" to "a-15-32"} yields "a-15-32" because the trimmed blank data value is skipped.
    fun pickTokenFromRoute(map: Map<String, Any?>): String {
        // 兼容不同命名
        val candidates = listOf("data", "token", "inviteData")
        for (key in candidates) {
            val value = asTokenString(map[key])
            if (value.isNotBlank()) return value
        }
        return ""
    }

    // 解析邀请 token，成功时写入邀请人和市场 ID
    fun parseInviteToken(token : String) : Boolean{
        // The token is split on '-', the first segment is ignored and the second and third must be
        // positive longs: "a-15-32" gives inviter 15 and market 32, "a-15" fails the size check,
        // "a-0-32" fails the positive check, and segments after the third are ignored.
        if (token.isBlank()) return false
        val parts = token.split('-')
        if (parts.size < 3) return false
        val parsedInviteUserId = parts[1].toLongOrNull() ?: 0L
        val parsedMarketId = parts[2].toLongOrNull() ?: 0L
        // Both ids are validated before either is stored, so a rejected token never leaves one id
        // updated and the other stale.
        if (parsedInviteUserId <= 0L || parsedMarketId <= 0L) return false
        inviteUserId.value = parsedInviteUserId
        marketId.value = parsedMarketId
        return true
    }

    // 提示邀请已失效，确认后返回
    fun openInvalidInviteDialog() {
        // With the cancel button hidden, confirming is the only way out, and its success callback
        // leaves the page.
        Uni.showModal(
            title = "提示",
            content = "邀请信息已失效",
            showCancel = false,
            confirmText = "确定",
            success = { onBack() },
        )
    }

    // 设置邀请中的信息
    fun updateInviteInfo( data: Map<String,Any?>){
        // Missing fields fall back: storeId to the parsed market id, storeName to the default
        // name, a blank or whitespace portrait to the default image, and name or number to empty
        // strings.
        info.value = MarketInviteInfo(
            name = asString(data["name"]),
            storeId = asLong(data["storeId"], marketId.value),
            storeName = asString(data["storeName"], "我的市场"),
            storePortrait = asString(data["storePortrait"]).trim().ifBlank { DEFAULT_MARKET_PORTRAIT },
            number = asString(data["number"])
        )
    }

    // 加载可申请加入市场的店铺集合
    suspend fun loadInviteShops(){
        try{
            // Keeps only shops whose role is one of the two manager role strings and whose market
            // flag is false, and maps them with selected = false, so every reload clears earlier
            // selections.
            val localShops = shopService.getShopList()
            shops.value = localShops.filter { item ->
                    (item.storeRole == "管理员" || item.storeRole == "管理者") && !item.market
                }.map { item ->
                    InviteShopItem(
                        storeId = item.storeId.toLong(),
                        storeName = item.storeName,
                        storePortrait = item.storePortrait,
                        storeRole = item.storeRole,
                        market = item.market,
                        stockCount = item.stockCount,
                        selected = false
                    )
                }
        }catch ( error : Throwable){
            logger.error("[MarketInvite] load shops error", error.message ?: "")
        }
    }

    // 获取邀请中的信息
    suspend fun loadInviteInfo(){
        // Shown before the try so the finally block can hide it on every path.
        Uni.showLoading("加载中")
        try{
            val payLoad = mapOf<String , Long> (
                "userId" to inviteUserId.value,
                "marketId" to marketId.value
            )
            // The request body carries the inviter id and market id parsed from the token, not the
            // signed-in user.
            val res = httpManager.post<Map<String, Any?>>("market/get/invite", payLoad)
            val data = asMap(res["data"])

            // Success needs both a code of 200, read from code or status, and a data value asMap
            // can turn into a map, whether it arrives as a map, a JSONObject or JSON text.
            if(responseCode(res) == 200 && data != null) {
                updateInviteInfo(data)
            }else{
                openInvalidInviteDialog()
            }

        }catch(error : CancellationException){
            throw error
        }catch(error : Exception){
            logger.error("[MarketInvite] load invite info error", error.message ?: "")
            openInvalidInviteDialog()
        }finally {
            Uni.hideLoading()
        }
    }

    // Order matters: the user id is read first because the apply request sends it, the shops load
    // whatever the token holds, and invite info is fetched only after the token yields both ids.
    suspend fun initPage() {
        userId.value = userService.getUser().userId
        loadInviteShops()

        val token = pickTokenFromRoute(params)
        val parsed = parseInviteToken(token)
        if (!parsed) {
            openInvalidInviteDialog()
            return
        }
        loadInviteInfo()
    }

    /**
     * 切换门店选中状态。
     */
    fun toggleShop(idx: Int) {
        // An out-of-range index is ignored rather than throwing.
        if (idx < 0 || idx >= shops.value.size) return
        // A new list is assigned instead of changing the old one so the state holder sees a
        // different value and the rows recompose.
        shops.value = shops.value.mapIndexed { i, item ->
            if (i == idx) item.copy(selected = !item.selected) else item
        }
    }

    /**
     * 发起申请入驻市场。
     * 调用 `market/apply/shop` 接口，携带勾选的门店 ID 列表。
     * 200 后弹出成功提示，延迟 1000ms 后返回上一页。
     */
    fun applyJoinMarket() {
        // Guards against double taps that arrive before the button recomposes as disabled.
        if (applying.value ) return
        // Ids are captured before launching, so toggling rows while the request runs does not
        // change what is sent.
        val selected = shops.value.filter { it.selected }.map { it.storeId }
        if (selected.isEmpty()) {
            Uni.showToast("请选择店铺")
            return
        }

        // Set synchronously, before the coroutine starts, so a second call in the same frame
        // already returns early.
        applying.value = true
        Uni.showLoading("正在申请")
        coroutineScope.launch {
            // Starts true and is cleared on a non-200 code or an exception, so only a 200 response
            // leads to the success path.
            var success = true
            try {
                val body = mapOf(
                    "userId" to userId.value,
                    "marketId" to marketId.value,
                    "shopIds" to selected
                )
                val res = httpManager.post<Map<String, Any?>>("market/apply/shop", body)
                val code = responseCode(res)
                if (code != 200) {
                    // Uses the server msg when present and not blank, else the generic failure
                    // text.
                    val title = responseMsg(res, "申请失败")
                    Uni.showFailToast(title)
                    success = false
                }
            } catch (error: Exception) {
                logger.error("[MarketInvite] apply market error", error.message ?: "")
                Uni.showFailToast("网络异常，请稍后再试")
                success = false
            } finally {
                Uni.hideLoading()
                applying.value = false
            }

            // The success toast is shown after the loading indicator is hidden, and the 1000 ms
            // wait keeps it visible before the page goes back.
            if (success) {
                Uni.showSuccessToast("已申请 待同意" )
                delay(1000)
                onBack()
            }
        }
    }


    // Keyed on params; the initialized flag makes any relaunch a no-op.
    LaunchedEffect(params) {
        if (initialized.value) return@LaunchedEffect
        initialized.value = true
        initPage()
    }
    DisposableEffect(Unit) {
        onDispose {
            // 无需清理
        }
    }


    val bg = colorResource(R.color.color_F0F0F0)
    val cardBg = colorResource(R.color.color_FFFFFF)
    val border = colorResource(R.color.color_DCDCDC)

    Column(
        modifier = Modifier.fillMaxSize().background(bg),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        NavBar(title = "市场邀请", onBackClick = onBack)
        Box(
            modifier = Modifier.fillMaxWidth().weight(1f),
            contentAlignment = Alignment.TopStart
        ){
            // The 100 dp bottom padding plus the 100 dp spacer keep the last shop row scrollable
            // out from under the bottom bar, which overlays this column.
            Column(
                modifier = Modifier.fillMaxSize()
                    .verticalScroll(scrollState)
                    .padding(bottom = 100.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {

                MarketHeader(
                    info = info.value,
                    cardBg = cardBg,
                    borderColor = border
                )

                Text(
                    text = "请选择以下您的店铺申请加入上述市场",
                    modifier = Modifier.fillMaxWidth().padding(top = 10.dp, bottom = 10.dp),
                    color = MarketInviteRed,
                    fontSize = displayService.getFontSize(14f).sp,
                    textAlign = TextAlign.Center
                )

                // Each row's index is the shop's position in shops.value, which toggleShop relies
                // on.
                shops.value.forEachIndexed { index, item ->
                    InviteShopRow(
                        item = item,
                        cardBg = cardBg,
                        borderColor = border,
                        onClick = { toggleShop(index) },
                    )
                }
                Spacer(Modifier.height(100.dp))
            }

            // Declared after the scroll column in the same Box, so it draws on top, pinned to the
            // bottom edge.
            MarketInviteBottomBar(
                applying = applying.value,
                onApply = { applyJoinMarket() },
                modifier = Modifier.align(Alignment.BottomCenter),
            )


        }
    }




}


/**
 * 邀请卡片顶部：展示市场头像、名称和操作说明。
 * 平台话术："您即将申请加入当前市场"
 */
@Composable
private fun MarketHeader(
    info : MarketInviteInfo,
    cardBg : Color,
    borderColor: Color
){
    // Fixed 65 dp height; long market names are cut to one line with an ellipsis instead of
    // growing the row.
    Row(
        modifier = Modifier.fillMaxWidth()
            .height(65.dp)
            .background(cardBg)
            .padding(top = 5.dp, bottom = 5.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ){
        MarketPortrait(
            url = info.storePortrait,
            borderColor = borderColor,
            modifier = Modifier.padding(start = 10.dp)
        )
        Column(
            modifier = Modifier.padding(start = 10.dp).weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ){
            Text(
                text = info.storeName,
                color = colorResource(R.color.color_000000),
                fontSize = displayService.getFontSize(17f).sp,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            Text(
                text = "您即将申请加入当前市场",
                modifier = Modifier.padding(top = 2.dp),
                color = colorResource(R.color.color_A9A9A9),
                fontSize = displayService.getFontSize(13f).sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
    }
}


/**
 * 可选店铺列表行。
 * 仅展示管理员/管理者角色的店铺，支持点击勾选/取消。
 * 右侧图标根据选中状态切换：toggle_check（选中）/ toggle_bg（未选中）。
 */
@Composable
private fun InviteShopRow(
    item: InviteShopItem,
    cardBg: Color,
    borderColor: Color,
    onClick: () -> Unit,
){
    // Clip comes before background and clickable so both the fill and the ripple are rounded; the
    // inner padding after clickable insets the content without shrinking the touch area.
    Row(
        modifier = Modifier.fillMaxWidth(0.92f)
            .padding(start = 15.dp, bottom = 10.dp)
            .height(60.dp)
            .clip(RoundedCornerShape(7.5.dp))
            .background(cardBg)
            .clickable(onClick = onClick)
            .padding(top = 5.dp, bottom = 5.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ){
        MarketPortrait(
            url = item.storePortrait,
            borderColor = borderColor,
            modifier = Modifier.padding(start = 10.dp)
        )
        Column(
            modifier = Modifier.padding(start = 10.dp).weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ){
            Text(
                text = item.storeName,
                color = colorResource(R.color.color_000000),
                fontSize = displayService.getFontSize(17f).sp,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            Row(
                modifier = Modifier.padding(top = 2.5.dp,),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ){
                // Badge chosen from the shop's role and market flag by roleImageRes.
                Image(
                    painter = painterResource(roleImageRes(item)),
                    contentDescription = null,
                    modifier = Modifier.size(54.dp, 12.dp),
                    contentScale = ContentScale.Fit
                )
                Text(
                    text = "在售 ${item.stockCount}辆",
                    modifier = Modifier.padding(start = 10.dp),
                    color = colorResource(R.color.color_A9A9A9),
                    fontSize = displayService.getFontSize(12f).sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }

        }
        // Checkbox-style icon reflecting the selected flag that toggleShop flips.
        Image(
            painter = painterResource(
                if (item.selected) R.drawable.toggle_check else R.drawable.toggle_bg
            ),
            contentDescription = null,
            modifier = Modifier.padding(end = 10.dp).size(20.dp),
            contentScale = ContentScale.Fit
        )
    }
}

/**
 * Draws a 39 dp rounded image with a 2 dp frame; a blank url falls back to the default portrait,
 * so callers can pass raw store values.
 */
@Composable
private fun MarketPortrait(
    url: String,
    borderColor: Color,
    modifier: Modifier = Modifier,
){
    Box(
        modifier = modifier.size(39.dp)
            .clip(RoundedCornerShape(5.dp))
            .border(
                width = 2.dp,
                color = colorResource(R.color.color_F0F0F0),
                shape = RoundedCornerShape(5.dp),
            )
            .background(borderColor),
        contentAlignment = Alignment.Center
    ){
        AsyncImage(
            model = url.ifBlank { DEFAULT_MARKET_PORTRAIT },
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )
    }
}

/**
 * 页面底部固定操作栏。
 * 仅一个按钮："申请加入市场"，applying 期间禁用。
 */
@Composable
private fun MarketInviteBottomBar(
    applying: Boolean,
    onApply: () -> Unit,
    modifier: Modifier = Modifier,
){
    Column(
        modifier = modifier.fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
            .border(0.5.dp, colorResource(R.color.color_DCDCDC))
            .navigationBarsPadding()
            .padding(top = 6.dp, bottom = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ){
        // While applying, the button turns grey and its click is disabled, matching the applying
        // guard in applyJoinMarket.
        Box(
            modifier = Modifier.fillMaxWidth(0.92f)
                .height(42.dp)
                .clip(RoundedCornerShape(42.dp))
                .background(if (applying) colorResource(R.color.color_A9A9A9) else MarketInviteRed)
                .clickable(enabled = !applying, onClick = onApply),
            contentAlignment = Alignment.Center
        ){
            Text(
                text = "申请加入市场",
                color = Color.White,
                fontSize = displayService.getFontSize(17f).sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}


/**
 * The first manager role maps to the root badge and the second to the manager badge, any other
 * role to the member badge; the market flag picks the market or shop variant of each.
 */
private fun roleImageRes(item: InviteShopItem): Int {
    return when (item.storeRole) {
        "管理员" -> if (item.market) R.drawable.market_root else R.drawable.shop_root
        "管理者" -> if (item.market) R.drawable.market_manager else R.drawable.shop_manager
        else -> if (item.market) R.drawable.market_member else R.drawable.shop_member
    }
}


/**
 * The status key is read only when code is absent, e.g. {"status" to "200"} gives 200 and a map
 * with neither gives 0, which never passes the 200 check.
 */
private fun responseCode(payload: Map<String, Any?>): Int {
    return asLong(payload["code"] ?: payload["status"], 0L).toInt()
}

/**
 * A blank msg is replaced by the fallback too, not only a missing one.
 */
private fun responseMsg(payload: Map<String, Any?>, fallback: String): String {
    return asString(payload["msg"], fallback).ifBlank { fallback }
}

/**
 * Normalises a response value into a string-keyed map; anything that is not a map, a JSONObject or
 * parseable JSON object text yields null.
 */
private fun asMap(value: Any?): Map<String, Any?>? {
    when (value) {
        is Map<*, *> -> {
            // Keys are converted with toString, so non-string keys become their text form.
            return value.entries.associate { (k, v) -> k.toString() to v }
        }

        is JSONObject -> {
            return value.toMap()
        }

        is String -> {
            val text = value.trim()
            if (text.isBlank()) return null
            // Malformed JSON text yields null instead of throwing.
            return runCatching { JSONObject(text).toMap() }.getOrNull()
        }

        else -> return null
    }
}

/**
 * Copies entries in the order keys() returns them, turning JSONObject.NULL into a Kotlin null;
 * nested objects and arrays stay as JSONObject and JSONArray.
 */
private fun JSONObject.toMap(): Map<String, Any?> {
    val out = linkedMapOf<String, Any?>()
    for (key in keys()) {
        val v = opt(key)
        out[key] = if (v == JSONObject.NULL) null else v
    }
    return out
}

/**
 * Copies elements by index with opt, leaving element values as they are.
 */
private fun JSONArray.toListValue(): List<Any?> {
    val out = mutableListOf<Any?>()
    for (i in 0 until length()) {
        out.add(opt(i))
    }
    return out
}

/**
 * Numbers are truncated toward zero, e.g. 200.0 gives 200 and 3.9 gives 3; strings are trimmed, so
 * " 42 " gives 42 while "4.5" gives the default; true and false give 1 and 0.
 */
private fun asLong(value: Any?, defaultValue: Long = 0L): Long {
    return when (value) {
        null, JSONObject.NULL -> defaultValue
        is Long -> value

        is Int -> value.toLong()
        is Double -> value.toLong()
        is Float -> value.toLong()
        is Number -> value.toLong()
        is String -> value.trim().toLongOrNull() ?: defaultValue
        is Boolean -> if (value) 1L else 0L
        else -> defaultValue
    }
}
/**
 * Numbers and booleans are turned into text, e.g. 200 gives "200"; maps, lists and other types
 * give the default.
 */
private fun asString(value: Any?, defaultValue: String = ""): String {
    if (value == null || value == JSONObject.NULL) return defaultValue
    return when (value) {
        is String -> value
        is Number, is Boolean -> value.toString()
        else -> defaultValue
    }
}

/**
 * Like asString but trims the result and uses an empty string for unsupported types, so
 * pickTokenFromRoute can skip them with isNotBlank.
 */
private fun asTokenString(value: Any?): String {
    return when (value) {
        null, JSONObject.NULL -> ""
        is String -> value.trim()
        is Number, is Boolean -> value.toString().trim()
        else -> ""
    }
}

/**
 * Accent colour for the selection hint text and the enabled apply button.
 */
private val MarketInviteRed = Color(0xFFC40000)

/**
 * Fallback image used by MarketInviteInfo, updateInviteInfo and MarketPortrait when no portrait is
 * given.
 */
private const val DEFAULT_MARKET_PORTRAIT =
    "https://download.example/app/46aeda5af72f44ba818423c6cb54799a.png"
