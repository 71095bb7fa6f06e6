/*
 * Renders a shop market page as one lazy list: a header for the current shop, its intro and
 * service grid, its image showcase, then one row per market shop and a closing spacer. The shop
 * passed in seeds the header state. An effect keyed on the shop id and refreshVersion reloads the
 * latest shop on the IO dispatcher, and fetches the shop list only when ShopMarketCache has not
 * yet marked that id loaded. The list's scroll position goes back to the caller whenever it
 * changes and again just before each navigation, so the caller can restore it through the initial
 * index and offset. A nested scroll connection lets the outer page's ScrollState collapse before
 * the list scrolls and expand after it.
 */
package cn.valrorio.shop.pages.home.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.snapshotFlow
import coil.compose.AsyncImage
import cn.valrorio.common.components.Icon
import cn.valrorio.common.models.BusinessServiceItem
import cn.valrorio.common.models.Shop
import cn.valrorio.common.services.MarketShopItem
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.services.getShopService
import cn.valrorio.shop.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.withContext

/**
 * Fixed catalogue of service buttons. serviceButtons filters it by the shop's selected item names,
 * so the grid follows this order and not the shop's own order. A selected name that matches no
 * entry here exactly is never shown.
 */
private val allMarketServiceButtons = listOf(
    MarketServiceButton("车辆收购", "https://download.carmarket.example/app/service/clsg.png"),
    MarketServiceButton("车辆销售", "https://download.carmarket.example/app/service/clxs.png"),
    MarketServiceButton("车源置换", "https://download.carmarket.example/app/service/cyzh.png"),
    MarketServiceButton("免费估价", "https://download.carmarket.example/app/service/mfgj.png?t=1"),
    MarketServiceButton("分期购车", "https://download.carmarket.example/app/service/fqgc.png"),
    MarketServiceButton("手续代办", "https://download.carmarket.example/app/service/sxdb.png"),
    MarketServiceButton("试乘试驾", "https://download.carmarket.example/app/service/scsj.png"),
    MarketServiceButton("车况讲解", "https://download.carmarket.example/app/service/ckjj.png"),
    MarketServiceButton("整备翻新", "https://download.carmarket.example/app/service/zbfx.png"),
    MarketServiceButton("送车上门", "https://download.carmarket.example/app/service/scsm.png"),
    MarketServiceButton("异地物流", "https://download.carmarket.example/app/service/ydwl.png"),
    MarketServiceButton("三方检测", "https://download.carmarket.example/app/service/sfjc.png"),
    MarketServiceButton("车辆抵押", "https://download.carmarket.example/app/service/cldy.png"),
    MarketServiceButton("车辆寄售", "https://download.carmarket.example/app/service/cljs.png"),
    MarketServiceButton("车辆代购", "https://download.carmarket.example/app/service/cldg.png"),
    MarketServiceButton("新车销售", "https://download.carmarket.example/app/service/xcxs.png"),
    MarketServiceButton("车辆售后", "https://download.carmarket.example/app/service/clsh.png"),
    MarketServiceButton("车辆维修", "https://download.carmarket.example/app/service/clwx.png"),
    MarketServiceButton("代办年检", "https://download.carmarket.example/app/service/dbnj.png"),
    MarketServiceButton("道路救援", "https://download.carmarket.example/app/service/dljy.png"),
    MarketServiceButton("代购车险", "https://download.carmarket.example/app/service/dgcx.png"),
    MarketServiceButton("贴膜改色", "https://download.carmarket.example/app/service/tmgc.png"),
    MarketServiceButton("汽车美容", "https://download.carmarket.example/app/service/qcmr.png"),
    MarketServiceButton("过户上牌", "https://download.carmarket.example/app/service/ghsp.png"),
    MarketServiceButton("车辆租赁", "https://download.carmarket.example/app/service/clzl.png"),
)

/**
 * Portrait shown when a store has none. appendMarketThumbStyle returns it unchanged.
 */
private const val DEFAULT_PORTRAIT_URL = "https://download.carmarket.example/app/46aeda5af72f44ba818423c6cb54799a.png"
/**
 * Query parameter added to portrait URLs. appendMarketThumbStyle checks for it first so it is
 * never appended twice.
 */
private const val OSS_THUMB_STYLE = "x-oss-process=style/suoluetu-sm"

/**
 * Zero or negative counts give the waiting text, and counts above 99 are capped. For example, 7
 * gives "已服务7位客户", 99 stays "99", and 150 gives "已服务99+位客户".
 */
private fun formatShopMarketCustomers(customers: Int): String {
    if (customers <= 0) {
        return "等待服务新客户"
    }
    return "已服务" + (if (customers > 99) "99+" else customers.toString()) + "位客户"
}

/**
 * The optional shop fills the header sections, and currentShopId picks the market list (0 or below
 * means the shop service's current store id). scrollResetSignal scrolls the list to the top when
 * it increases. onNavigate receives a route and its parameters after the scroll position has been
 * reported.
 */
@Composable
fun ShopMarket(
    shop: Shop? = null,
    currentShopId: Long = 0L,
    scrollState: ScrollState,
    scrollResetSignal: Long = 0L,
    initialScrollIndex: Int = 0,
    initialScrollOffset: Int = 0,
    refreshVersion: Int = 0,
    onScrollPositionChange: (Int, Int) -> Unit = { _, _ -> },
    onNavigate: (String, Map<String, Any>) -> Unit,
) {
    // The caller's saved position is clamped to non-negative values, because LazyListState rejects
    // negative ones. These initial values apply only when the state is first created, so later
    // changes to them do not move the list.
    val listState = rememberLazyListState(
        initialFirstVisibleItemIndex = initialScrollIndex.coerceAtLeast(0),
        initialFirstVisibleItemScrollOffset = initialScrollOffset.coerceAtLeast(0),
    )
    // Keyed on shop, so a new shop argument replaces any shop the load effect wrote earlier.
    val shopState = remember(shop) { mutableStateOf(shop) }
    // The cache is read under the id the effect below resolves and caches under.
    val cachedShopId = remember(currentShopId) { if (currentShopId > 0L) currentShopId else getShopService().getStoreId() }
    // Seeded from the cache so a page that was already loaded shows its rows at once. It is
    // re-created when currentShopId changes.
    var shops by remember(currentShopId) { mutableStateOf(ShopMarketCache.getShops(cachedShopId)) }
    // True means the cache already holds a list for this id. The load effect then refreshes only
    // the shop and skips the list fetch.
    var loaded by remember(currentShopId) { mutableStateOf(ShopMarketCache.isLoaded(cachedShopId)) }
    // Remembered without a key and started at the first signal's value, so the first composition
    // never counts as a reset request.
    var handledScrollResetSignal by remember { mutableStateOf(scrollResetSignal) }
    // Hands vertical scroll to the outer page: it collapses before the list scrolls
    // and expands again once the list has reached its top.
    val nestedScrollConnection = remember(scrollState, listState) {
        object : NestedScrollConnection {
            /**
             * An upward drag (negative y) first collapses the outer page until it reaches
             * maxValue. dispatchRawDelta scrolls forward on a positive value, so the delta is
             * negated on the way in and the consumed amount on the way out. Example: available.y =
             * -30 with 20 px of outer scroll left consumes 20, returns (0, -20), and leaves -10
             * for the list.
             */
            override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
                if (available.y < 0f && scrollState.value < scrollState.maxValue) {
                    val consumed = scrollState.dispatchRawDelta(-available.y)
                    return Offset(0f, -consumed)
                }
                return Offset.Zero
            }

            override fun onPostScroll(
                consumed: Offset,
                available: Offset,
                source: NestedScrollSource,
            ): Offset {
                // Downward delta is only left over after the list has consumed all it can, which
                // means the list is at its top. The outer page then expands by that remainder
                // until its value reaches 0.
                if (available.y > 0f && scrollState.value > 0) {
                    val consumedByParent = scrollState.dispatchRawDelta(-available.y)
                    return Offset(0f, -consumedByParent)
                }
                return Offset.Zero
            }
        }
    }

    // Restarts when the id or refreshVersion changes. Each run refreshes the shop, but a run where
    // loaded is already true does not fetch the list again, even after a refreshVersion bump.
    LaunchedEffect(currentShopId, refreshVersion) {
        val sid = if (currentShopId > 0L) currentShopId else getShopService().getStoreId()
        // The lookup runs off the main thread. A null result keeps the shop already shown instead
        // of clearing the header.
        val latestShop = withContext(Dispatchers.IO) { latestShop(sid) }
        if (latestShop != null) {
            shopState.value = latestShop
        }
        if (loaded) return@LaunchedEffect
        // The list is stored both in state and in the cache under the same id, so a later
        // composition with that id starts from the cache with loaded set.
        withContext(Dispatchers.IO) { nextShops(sid) }.also {
            shops = it
            ShopMarketCache.setShops(sid, it)
        }
        loaded = true
    }
    // Keyed on storeId, so nothing is reported until a shop exists, and collection restarts if the
    // store changes. distinctUntilChanged drops repeated reports of the same (index, offset) pair.
    LaunchedEffect(shopState.value?.storeId, listState) {
        if (shopState.value == null) return@LaunchedEffect
        snapshotFlow { listState.firstVisibleItemIndex to listState.firstVisibleItemScrollOffset }
            .distinctUntilChanged()
            .collect { (index, offset) -> onScrollPositionChange(index, offset) }
    }
    // Only a strictly larger signal scrolls the list. An equal or smaller one is just recorded.
    // Example: with 3 handled, 4 scrolls to (0, 0) and reports it; a drop to 2 records 2 without
    // scrolling, so a later 3 resets again.
    LaunchedEffect(scrollResetSignal) {
        if (scrollResetSignal <= handledScrollResetSignal) {
            handledScrollResetSignal = scrollResetSignal
            return@LaunchedEffect
        }
        handledScrollResetSignal = scrollResetSignal
        listState.scrollToItem(0, 0)
        onScrollPositionChange(0, 0)
    }
    // Reports the current position before leaving the page, so the caller has it to pass back as
    // the initial index and offset on return.
    fun navigateWithSavedScroll(route: String, params: Map<String, Any> = emptyMap()) {
        onScrollPositionChange(listState.firstVisibleItemIndex, listState.firstVisibleItemScrollOffset)
        onNavigate(route, params)
    }

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_FFFFFF))
            .nestedScroll(nestedScrollConnection),
        state = listState,
    ) {
        // The four header items exist only once a shop is present. The market rows and the bottom
        // spacer render even without one.
        val current = shopState.value
        if (current != null) {
            item(key = "market-info") {
                MarketInfoHeader(
                    shop = current,
                    onShopSetting = { navigateWithSavedScroll("pages/shop/manage/setting/setting") },
                    onLicense = { navigateWithSavedScroll("pages/shop/manage/corp_license/corp_license") },
                )
            }
            item(key = "market-intro-service") {
                MarketIntroAndService(
                    shop = current,
                    rootRole = current.isRootRole(),
                    onIntro = { navigateWithSavedScroll("pages/shop/manage/company_intro/company_intro") },
                    onService = {
                        if (serviceButtons(current.businessService).isEmpty() && current.isRootRole()) {
                            navigateWithSavedScroll("pages/shop/manage/business_service/business_service")
                        } else {
                            navigateWithSavedScroll("pages/shop/stores/business_service/business_service")
                        }
                    },
                )
            }
            item(key = "market-image") {
                MarketImageCard(
                    shop = current,
                    rootRole = current.isRootRole(),
                    // Index -2 opens the image manager, any other value the gallery at that index.
                    onImage = { index ->
                        if (index == -2) {
                            navigateWithSavedScroll(SHOP_MANAGE_IMG_ROUTE)
                        } else {
                            navigateWithSavedScroll(
                                SHOP_STORES_IMG_ROUTE,
                                mapOf("shop" to current, "root" to current.isRootRole(), "index" to index),
                            )
                        }
                    },
                )
            }
            item(key = "market-shops-title") {
                shopMarketTitle()
            }
        }
        // Each key mixes storeId, storeName and the raw data's hash, so a row whose contents
        // change gets a new key. LazyColumn requires keys to be unique, so two entries must not
        // match in all three.
        items(
            count = shops.size,
            key = { index -> shops[index].let { "${it.storeId}-${it.storeName}-${it.rawData.hashCode()}" } },
        ) { index ->
            MarketShopRow(item = shops[index], onClick = { navigateWithSavedScroll("pages/shop/stores/stores/stores", mapOf("type" to "搜索", "storeId" to shops[index].storeId)) })
        }
        item(key = "market-bottom-space") {
            shopMarketBottomSpacer()
        }
    }
}

/**
 * Manage route for editing images (index -2) and stores route for the gallery.
 */
private const val SHOP_MANAGE_IMG_ROUTE = "pages/shop/manage/shop_img/shop_img"
private const val SHOP_STORES_IMG_ROUTE = "pages/shop/stores/shop_img/shop_img"
private const val SHOP_STORES_ROUTE = "pages/shop/stores/stores/stores"

@Composable
private fun MarketInfoHeader(
    shop: Shop,
    onShopSetting: () -> Unit,
    onLicense: () -> Unit,
) {
    // A blank corp name hides the whole corp row, including its license action.
    val corpName = shop.displayCorpName()
    Column(modifier = Modifier.fillMaxWidth().padding(top = 10.dp, bottom = 10.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 15.dp, end = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = shop.storeName,
                color = colorResource(R.color.color_000000),
                fontSize = getDisplayService().getFontSize(19f).sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The badge drawable is chosen by hasCorpDisplayAuth.
            Image(
                painter = painterResource(if (shop.hasCorpDisplayAuth()) R.drawable.shop_corp_auth else R.drawable.shop_corp_noauth),
                contentDescription = null,
                modifier = Modifier.padding(start = 8.dp).size(width = 40.dp, height = 16.dp),
            )
        }
        if (corpName.isNotBlank()) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(start = 15.dp, top = 4.dp, end = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Row(modifier = Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                    Image(painterResource(R.drawable.qi), null, Modifier.size(14.dp))
                    Text(
                        text = corpName,
                        modifier = Modifier.padding(start = 6.dp),
                        color = colorResource(R.color.color_606060),
                        fontSize = getDisplayService().getFontSize(12f).sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                HeaderAction("营业执照", 10f, onLicense)
            }
        }
        // Both the hours row and the address row below lead to shop settings.
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 10.dp).clickable { onShopSetting() },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Image(painterResource(R.drawable.shop_time), null, Modifier.padding(start = 15.dp).size(12.dp))
            Text(
                text = "线下市场营业时间：${shop.businessTime}",
                modifier = Modifier.weight(1f).padding(start = 6.dp),
                color = colorResource(R.color.color_606060),
                fontSize = getDisplayService().getFontSize(12f).sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Icon(
                symbol = "\ueac3",
                iconSize = 10f,
                iconColor = colorResource(R.color.color_606060),
                modifier = Modifier.padding(end = 12.dp),
            )
        }
        // The address row is omitted when the address is blank. It wraps to at most two lines.
        if (shop.storeLocation.address.isNotBlank()) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(start = 15.dp, top = 8.dp).clickable { onShopSetting() },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Image(painterResource(R.drawable.shop_pos), null, Modifier.size(12.dp))
                Text(
                    text = "经营地址：${shop.storeLocation.address}",
                    modifier = Modifier.padding(start = 6.dp, end = 12.dp),
                    color = colorResource(R.color.color_606060),
                    fontSize = getDisplayService().getFontSize(12f).sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

@Composable
private fun MarketIntroAndService(
    shop: Shop,
    rootRole: Boolean,
    onIntro: () -> Unit,
    onService: () -> Unit,
) {
    val intro = shop.companyIntro
    // Caps the grid at 10 buttons, which chunked(5) below turns into at most two rows.
    val buttons = serviceButtons(shop.businessService).take(10)
    MarketSection {
        // Non-root users get an empty action text, which makes SectionHeader omit the edit action.
        SectionHeader("市场简介", if (rootRole) "编辑简介" else "", 10f, onAction = onIntro)
        Text(
            text = intro.ifBlank { "暂无" },
            modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
            color = colorResource(R.color.color_8B8B8B),
            fontSize = getDisplayService().getFontSize(13f).sp,
            textAlign = TextAlign.Start,
        )
        // With services present, any user sees the "查看更多" action. Without them, only a root role
        // gets "设置内容", with a slightly larger icon.
        SectionHeader(
            title = "服务项目",
            actionText = if (buttons.isNotEmpty()) "查看更多" else if (rootRole) "设置内容" else "",
            iconSize = if (buttons.isEmpty()) 11f else 10f,
            modifier = Modifier.padding(top = 15.dp),
            onAction = onService,
        )
        if (buttons.isEmpty()) {
            Text(
                text = "暂无",
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp, bottom = 8.dp),
                color = colorResource(R.color.color_8B8B8B),
                fontSize = getDisplayService().getFontSize(13f).sp,
            )
        } else {
            // Splits the buttons into rows of five. Example: 7 buttons give a row of 5 and a row
            // of 2.
            buttons.chunked(5).forEach { row ->
                Row(
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp, bottom = 8.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    row.forEach { button ->
                        Column(
                            modifier = Modifier.weight(1f).height(64.dp),
                            verticalArrangement = Arrangement.Center,
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            AsyncImage(
                                model = button.icon,
                                contentDescription = null,
                                modifier = Modifier.size(28.dp),
                                contentScale = ContentScale.Fit,
                            )
                            Text(
                                text = button.name,
                                modifier = Modifier.padding(top = 5.dp),
                                color = colorResource(R.color.color_8B8B8B),
                                fontSize = getDisplayService().getFontSize(12f).sp,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                    // Pads short rows with weighted spacers so every cell keeps one fifth of the
                    // width. A row of 2 gets 3 spacers.
                    repeat(5 - row.size) { Spacer(modifier = Modifier.weight(1f)) }
                }
            }
        }
    }
}

@Composable
private fun MarketImageCard(
    shop: Shop,
    rootRole: Boolean,
    onImage: (Int) -> Unit,
) {
    val images = shop.shopImg
    MarketSection {
        val hasImage = images.isNotEmpty()
        val actionText = when {
            hasImage -> "查看更多"
            rootRole -> "编辑展示"
            else -> ""
        }
        SectionHeader(
            title = "市场展示",
            actionText = actionText,
            iconSize = 10f,
            onAction = { onImage(if (hasImage) -1 else -2) },
        )
        if (hasImage) {
            BoxWithConstraints(
                modifier = Modifier.fillMaxWidth().padding(top = 10.dp, bottom = 10.dp),
            ) {
                // The two columns take 0.62 + 0.35 = 0.97 of the width, and SpaceBetween turns the
                // remaining 3 % into the gap between them.
                val leftWidth = maxWidth * 0.62f
                val rightWidth = maxWidth * 0.35f
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    // With fewer than three images, the missing slots load an empty string model
                    // but stay clickable with their fixed index.
                    AsyncImage(
                        model = images.getOrNull(0).orEmpty(),
                        contentDescription = null,
                        modifier = Modifier.width(leftWidth).height(150.dp).clip(RoundedCornerShape(8.dp)).clickable { onImage(0) },
                        contentScale = ContentScale.Crop,
                    )
                    Column(
                        modifier = Modifier.width(rightWidth).height(150.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        AsyncImage(
                            model = images.getOrNull(1).orEmpty(),
                            contentDescription = null,
                            modifier = Modifier.fillMaxWidth().weight(1f).clip(RoundedCornerShape(8.dp)).clickable { onImage(1) },
                            contentScale = ContentScale.Crop,
                        )
                        Spacer(modifier = Modifier.height(6.dp))
                        AsyncImage(
                            model = images.getOrNull(2).orEmpty(),
                            contentDescription = null,
                            modifier = Modifier.fillMaxWidth().weight(1f).clip(RoundedCornerShape(8.dp)).clickable { onImage(2) },
                            contentScale = ContentScale.Crop,
                        )
                    }
                }
            }
        } else {
            Text(
                text = "暂无",
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp, bottom = 8.dp),
                color = colorResource(R.color.color_8B8B8B),
                fontSize = getDisplayService().getFontSize(13f).sp,
            )
        }
    }
}

@Composable
internal fun MarketShopRow(item: MarketShopItem, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 15.dp, end = 15.dp, bottom = 10.dp)
            .height(64.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(colorResource(R.color.color_F0F0F0))
            .clickable(onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val portrait = item.storePortrait
        // Blank portraits fall back to the default before the thumbnail style is considered. The
        // default is returned unstyled.
        AsyncImage(
            model = appendMarketThumbStyle(portrait.ifBlank { DEFAULT_PORTRAIT_URL }),
            contentDescription = null,
            modifier = Modifier.padding(start = 15.dp, end = 10.dp).size(40.dp).clip(RoundedCornerShape(6.dp)),
            contentScale = ContentScale.Crop,
        )
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(
                text = item.storeName.ifBlank { "未命名店铺" },
                color = colorResource(R.color.color_000000),
                fontSize = getDisplayService().getFontSize(14f).sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = formatShopMarketCustomers(item.customers),
                modifier = Modifier.padding(top = 2.dp),
                color = colorResource(R.color.color_A9A9A9),
                fontSize = getDisplayService().getFontSize(11f).sp,
            )
        }
        Icon(
            symbol = "\ueac3",
            iconSize = 10f,
            iconColor = colorResource(R.color.color_A9A9A9),
            modifier = Modifier.padding(end = 12.dp),
        )
    }
}

/**
 * The outer padding insets the card from the screen, then clip and background draw it, then the
 * inner padding spaces the content inside the card.
 */
@Composable
private fun MarketSection(content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 15.dp, top = 10.dp, end = 15.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(colorResource(R.color.color_F0F0F0))
            .padding(start = 15.dp, top = 15.dp, end = 15.dp, bottom = 10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        content()
    }
}

@Composable
private fun SectionHeader(
    title: String,
    actionText: String,
    iconSize: Float,
    modifier: Modifier = Modifier,
    onAction: () -> Unit,
) {
    // The caller's modifier is applied before fillMaxWidth, so extra top padding lands outside the
    // row.
    Row(modifier = modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            color = colorResource(R.color.color_000000),
            fontSize = getDisplayService().getFontSize(15f).sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Start,
        )
        // A blank action text leaves only the title, so no click target is shown.
        if (actionText.isNotBlank()) {
            HeaderAction(actionText, iconSize, onAction)
        }
    }
}

@Composable
private fun HeaderAction(text: String, iconSize: Float, onClick: () -> Unit) {
    Row(
        modifier = Modifier.clickable(onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = text,
            color = colorResource(R.color.color_8B8B8B),
            fontSize = getDisplayService().getFontSize(12f).sp,
        )
        Icon(
            symbol = "\ueac3",
            iconSize = iconSize,
            iconColor = colorResource(R.color.color_8B8B8B),
            modifier = Modifier.padding(start = 3.dp),
        )
    }
}

/**
 * Builds a set of selected item names, so duplicates collapse and unselected items drop out. The
 * result keeps catalogue order: selected [试乘试驾, 车辆收购] gives [车辆收购, 试乘试驾].
 */
private fun serviceButtons(properties: List<BusinessServiceItem>): List<MarketServiceButton> {
    val selected = properties.filter { it.selected }.map { it.itemName }.toSet()
    return allMarketServiceButtons.filter { it.name in selected }
}

/**
 * Only these two exact role strings count as root. Every other value, including blank, does not.
 */
private fun Shop.isRootRole(): Boolean = storeRole == "管理员" || storeRole == "管理者"

/**
 * Trims the URL, then returns blank input, the default portrait, or a URL already styled as it is.
 * Otherwise it appends the style with "?" or, when a query already exists, "&". Example: "a.png"
 * gives "a.png?x-oss-process=style/suoluetu-sm", and "a.png?v=2" gives
 * "a.png?v=2&x-oss-process=style/suoluetu-sm".
 */
private fun appendMarketThumbStyle(url: String): String {
    val source = url.trim()
    if (source.isBlank() || source == DEFAULT_PORTRAIT_URL || OSS_THUMB_STYLE in source) return source
    val separator = if ("?" in source) "&" else "?"
    return "$source$separator$OSS_THUMB_STYLE"
}
