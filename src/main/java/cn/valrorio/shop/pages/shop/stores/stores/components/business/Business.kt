/*
 * Renders a store's business page as a lazy list, and turns loosely typed route parameters into a
 * Shop. ShopStoresComponentsBusinessPage takes the shop from params, or loads it on an IO thread
 * when it is absent. Once a positive storeId is known it loads that store's salesmen. Both results
 * go into MutableState holders, which businessLazyContent reads to build the info, introduction,
 * service, image and contact items. Taps leave through the onNavigate router as a route string
 * plus an argument map, and a non-blank string state opens a full-screen image overlay. The lower
 * half converts maps, JSON objects, JSON arrays and strings into typed values, falling back to
 * defaults.
 */
package cn.valrorio.shop.pages.shop.stores.stores.components.business

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.shop.R
import coil.compose.AsyncImage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import cn.valrorio.common.models.Shop
import cn.valrorio.common.services.getDisplayService
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.displayService
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.Dp
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import cn.valrorio.common.models.BusinessServiceItem
import cn.valrorio.common.models.ShopLocation
import cn.valrorio.common.models.ShopLocationInfo
import cn.valrorio.common.models.ShopLocationPoint
import cn.valrorio.common.models.ShopUinfo
import cn.valrorio.common.services.ShopBusinessContact
import cn.valrorio.common.utils.Uni
import org.json.JSONArray
import org.json.JSONObject
import cn.valrorio.common.models.asBoolean
import cn.valrorio.common.models.asInt
import cn.valrorio.common.models.asMap
import cn.valrorio.common.models.asString
import cn.valrorio.common.models.asStringList

private const val BUSINESS_SERVICE_ROUTE = "pages/shop/stores/business_service/business_service"
private const val CORP_LICENSE_ROUTE = "pages/shop/manage/corp_license/corp_license"
private const val IMAGE_PREVIEW_ROUTE = "pages/common/image_preview/image_preview"
private const val OSS_THUMB_STYLE = "x-oss-process=style/suoluetu"
private const val SHOP_IMG_ROUTE = "pages/shop/stores/shop_img/shop_img"

/**
 * Each entry holds a label in name and an icon URL in icon.
 */
private val serviceList = listOf(
    ServiceButton("车辆收购", "https://download.shop-assets.example/app/service/clsg.png"),
    ServiceButton("车辆销售", "https://download.shop-assets.example/app/service/clxs.png"),
    ServiceButton("车源置换", "https://download.shop-assets.example/app/service/cyzh.png"),
    ServiceButton("免费估价", "https://download.shop-assets.example/app/service/mfgj.png?t=1"),
    ServiceButton("分期购车", "https://download.shop-assets.example/app/service/fqgc.png"),
    ServiceButton("手续代办", "https://download.shop-assets.example/app/service/sxdb.png"),
    ServiceButton("试乘试驾", "https://download.shop-assets.example/app/service/scsj.png"),
    ServiceButton("车况讲解", "https://download.shop-assets.example/app/service/ckjj.png"),
    ServiceButton("整备翻新", "https://download.shop-assets.example/app/service/zbfx.png"),
    ServiceButton("送车上门", "https://download.shop-assets.example/app/service/scsm.png"),
    ServiceButton("异地物流", "https://download.shop-assets.example/app/service/ydwl.png"),
    ServiceButton("三方检测", "https://download.shop-assets.example/app/service/sfjc.png"),
    ServiceButton("车辆抵押", "https://download.shop-assets.example/app/service/cldy.png"),
    ServiceButton("车辆寄售", "https://download.shop-assets.example/app/service/cljs.png"),
    ServiceButton("车辆代购", "https://download.shop-assets.example/app/service/cldg.png"),
    ServiceButton("新车销售", "https://download.shop-assets.example/app/service/xcxs.png"),
    ServiceButton("车辆售后", "https://download.shop-assets.example/app/service/clsh.png"),
    ServiceButton("车辆维修", "https://download.shop-assets.example/app/service/clwx.png"),
    ServiceButton("代办年检", "https://download.shop-assets.example/app/service/dbnj.png"),
    ServiceButton("道路救援", "https://download.shop-assets.example/app/service/dljy.png"),
    ServiceButton("代购车险", "https://download.shop-assets.example/app/service/dgcx.png"),
    ServiceButton("贴膜改色", "https://download.shop-assets.example/app/service/tmgc.png"),
    ServiceButton("汽车美容", "https://download.shop-assets.example/app/service/qcmr.png"),
    ServiceButton("过户上牌", "https://download.shop-assets.example/app/service/ghsp.png"),
    ServiceButton("车辆租赁", "https://download.shop-assets.example/app/service/clzl.png"),
)

// Lets the parent scroll take vertical deltas around the child list: upward drags collapse
// the parent before the list scrolls, leftover downward drags expand it after the list.
@Composable
private fun rememberParentFirstNestedScroll(
    parentScrollState: ScrollState,
    childListState: LazyListState
): NestedScrollConnection {
    // Keyed on both states, so the same connection object survives recomposition and a new one is
    // built only when a different ScrollState or LazyListState instance arrives.
    return remember(parentScrollState, childListState) {
        object : NestedScrollConnection {
            /**
             * Runs before the list sees the drag. A negative y means the content is being pushed
             * upward, and that is the only case in which the parent takes its share first.
             */
            override fun onPreScroll(
                available: Offset,
                source: NestedScrollSource
            ): Offset {
                val deltaY = available.y
                // Zero or downward deltas go to the list untouched; any downward remainder reaches
                // the parent later through onPostScroll.
                if (deltaY >= 0f) return Offset.Zero
                // A fully collapsed parent takes nothing, so the list receives the whole delta.
                if (parentScrollState.value >= parentScrollState.maxValue) return Offset.Zero
                // The sign is flipped twice: a positive raw delta advances the parent's scroll
                // value, and the consumed amount is negated back into nested-scroll direction.
                // Example: y = -30 with the parent at 100 of max 120; dispatchRawDelta(30) moves
                // it only 20, so this returns y = -20 and the list gets the remaining -10.
                val consumed = -parentScrollState.dispatchRawDelta(-deltaY)
                return Offset(x = 0f, y = consumed)
            }

            /**
             * Runs after the list has scrolled and sees only what the list left over, for example
             * a downward drag that arrives after the list has already reached its top.
             */
            override fun onPostScroll(
                consumed: Offset,
                available: Offset,
                source: NestedScrollSource
            ): Offset {
                val deltaY = available.y
                // Only a leftover downward delta can re-expand the parent; upward leftovers are
                // dropped here.
                if (deltaY <= 0f) return Offset.Zero
                // At value 0 the parent is already fully expanded, so nothing is consumed.
                if (parentScrollState.value <= 0) return Offset.Zero
                // Example: y = 50 left over with the parent at 30. dispatchRawDelta(-50) stops at
                // 0 after moving -30, so used is 30 and the other 20 stays unconsumed.
                val used = -parentScrollState.dispatchRawDelta(-deltaY)
                return Offset(x = 0f, y = used)
            }
        }
    }
}

/**
 * Page entry point. A params["data"] map, or otherwise params itself, supplies the shop.
 * parentScrollState is optional, and when it is null the list scrolls on its own with no
 * nested-scroll coupling.
 */
@Composable
fun ShopStoresComponentsBusinessPage(
    params: Map<String, Any?> = emptyMap(),
    parentScrollState: ScrollState? = null,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    // When params has no readable "data" map, the top-level params map is used directly, so
    // callers may pass the shop fields at either level.
    val data = remember(params) { params["data"].asMap() ?: params }
    val listState = rememberLazyListState()
    // Stays null without a parent scroll state, and the modifier chain below then adds nothing.
    val nestedScrollConnection = parentScrollState?.let {
        rememberParentFirstNestedScroll(it, listState)
    }
    // Keyed on params, so new route params rebuild the holder. asShopOrNull accepts either a Shop
    // instance or its raw map form.
    val shop = remember(params) { mutableStateOf(data["shop"].asShopOrNull()) }
    // Starts empty and is filled by the storeId effect below; the sales header still renders while
    // the list is empty.
    val contacts = remember { mutableStateOf(emptyList<BusinessContactModel>()) }
    // Blank means no overlay. The holder is handed to the contact items as phoneState, and a
    // non-blank value opens the full-screen image below.
    val imagePath = remember { mutableStateOf("") }

    // Loads only when params carried no usable shop. The load runs on Dispatchers.IO and the
    // result is written back on the composition's coroutine, which recomposes the list.
    LaunchedEffect(params) {
        if (shop.value == null) {
            shop.value = withContext(Dispatchers.IO) { loadCurrentShop() }
        }
    }
    // Keyed on storeId, so this effect runs again after the shop arrives from loadCurrentShop or
    // when a different store id appears.
    LaunchedEffect(shop.value?.storeId) {
        // storeId is an Int widened to Long. A missing shop becomes 0 and counts as no store.
        val sid = shop.value?.storeId?.toLong() ?: 0L
        // Non-positive ids clear stale contacts from a previous store instead of keeping them on
        // screen.
        if (sid <= 0L) {
            contacts.value = emptyList()
            return@LaunchedEffect
        }
        // Contacts with a non-positive userId are dropped after the model mapping, so every listed
        // row has a positive id for contactKey.
        val remote = withContext(Dispatchers.IO) { loadBusinessSalesman(sid) }
            .map { it.toBusinessContactModel() }
            .filter { it.userId > 0L }
        contacts.value = remote
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_FFFFFF)),
        contentAlignment = Alignment.TopStart
    ) {
        LazyColumn(
            state = listState,
            modifier = Modifier
                .fillMaxSize()
                .background(colorResource(R.color.color_FFFFFF))
                .then(if (nestedScrollConnection != null) Modifier.nestedScroll(nestedScrollConnection) else Modifier)
                .padding(start = 15.dp, top = 5.dp, end = 15.dp),
            content = {
                businessLazyContent(
                    shop = shop,
                    router = onNavigate,
                    contactModels = contacts,
                    phoneState = imagePath
                )
            }
        )

        // Full-screen preview of the tapped image; tapping anywhere closes it.
        if (imagePath.value.isNotBlank()) {
            // Semi-transparent black scrim over the whole page; the clickable resets the path to
            // blank, which removes this overlay on the next recomposition.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color(0x66000000))
                    .clickable { imagePath.value = "" },
                contentAlignment = Alignment.Center
            ) {
                // Shown at 80% of the width with Fit scaling, so the whole image stays visible
                // without cropping.
                AsyncImage(
                    model = imagePath.value,
                    contentDescription = null,
                    modifier = Modifier
                        .fillMaxWidth(0.8f),
                    contentScale = ContentScale.Fit
                )
            }
        }
    }
}

// Business page helpers: the business info, introduction, service, image and contact sections
// of the lazy list and their click handlers.

private fun noOpAction() = Unit

private fun ignoreResult(key: String, data: Map<String, Any?>) = Unit

private fun currentShop(state: MutableState<Shop?>): Shop? = state.value

private fun contactModels(state: MutableState<List<BusinessContactModel>>): List<BusinessContactModel> = state.value

private fun textValue(state: MutableState<String>): String = state.value

/**
 * Builds the list items in a fixed order: store info, introduction, services, images, the sales
 * title, one item per contact, then a bottom spacer. The first four depend on a non-null shop and
 * on their data being non-empty. Each item has a stable string key, so the list can keep item
 * state apart as sections appear or disappear.
 */
private fun LazyListScope.businessLazyContent(
    shop: MutableState<Shop?>,
    router: (String, Map<String, Any?>) -> Unit,
    contactModels: MutableState<List<BusinessContactModel>>,
    phoneState: MutableState<String>,
) {
    // Read once when the list content is built. Every shop-based section below uses this snapshot,
    // except the image preview, which reads the state again at tap time.
    val resolvedShop = currentShop(shop)
    if (resolvedShop != null) {
        item(key = "business-info") {
            businessInfoItem(shop = resolvedShop, router = router)
        }
        // The introduction card is skipped for blank text instead of rendering an empty card.
        if (!resolvedShop.companyIntro.isBlank()) {
            item(key = "business-intro") {
                businessIntroItem(shop = resolvedShop)
            }
        }
        // Only selected services that match a known entry in serviceList count, so a shop whose
        // selections are all unknown names gets no service card.
        val services = serviceButtons(resolvedShop.businessService)
        if (services.isNotEmpty()) {
            item(key = "business-services") {
                servicesItem(services = services, router = router, shop = resolvedShop)
            }
        }
        // Trimmed, non-blank URLs only; a list holding just blanks hides the image section.
        val images = resolvedShop.shopImages()
        if (images.isNotEmpty()) {
            item(key = "business-images") {
                imagesItem(images = images, router = router, shop = resolvedShop, shopState = shop)
            }
        }
    }
    // The sales title and the contact rows are emitted even while the shop is null.
    item(key = "sales-title") {
        ComposableSingletonsBusiness.storeSalesRow(this)
    }
    val models = contactModels(contactModels)
    // contactKey combines userId with the index, so two contacts sharing a userId still get
    // distinct keys, which lazy lists require.
    itemsIndexed(
        items = models,
        key = ::contactKey
    ) { index, contact ->
        indexedItemContent(models, phoneState)(this, index)
    }
    item(key = "bottom-space") {
        ComposableSingletonsBusiness.businessSpacer(this)
    }
}

@Composable
private fun LazyItemScope.businessInfoItem(
    shop: Shop,
    router: (String, Map<String, Any?>) -> Unit,
) {
    // remember keyed on router and shop gives the licence callback a stable identity across
    // recompositions until either value changes.
    BusinessInfo(
        shop,
        remember(router, shop) {
            { openCorpLicense(router, shop) }
        }
    )
}

private fun openCorpLicense(router: (String, Map<String, Any?>) -> Unit, shop: Shop) {
    // The whole Shop object goes along under "shop" and no "root" flag is set, unlike the service
    // and image routes.
    router(
        "pages/shop/manage/corp_license/corp_license",
        mapOf("shop" to shop)
    )
}

@Composable
private fun LazyItemScope.businessIntroItem(shop: Shop) {
    SectionCard {
        Text(
            text = "\u5546\u5bb6\u7b80\u4ecb",
            fontSize = getDisplayService().getFontSize(15f).sp,
            fontWeight = FontWeight.Bold,
            color = colorResource(R.color.color_000000),
            modifier = Modifier.padding(bottom = 6.dp)
        )
        // Text wraps freely with no line limit, so a long introduction makes the card grow taller.
        Text(
            text = shop.companyIntro,
            fontSize = getDisplayService().getFontSize(13f).sp,
            lineHeight = getDisplayService().getFontSize(18f).sp,
            color = colorResource(R.color.color_8B8B8B),
            modifier = Modifier.fillMaxWidth()
        )
    }
}

@Composable
private fun LazyItemScope.servicesItem(
    services: List<ServiceButton>,
    router: (String, Map<String, Any?>) -> Unit,
    shop: Shop,
) {
    // The "more" callback is remembered per router and shop, the same way as in the other section
    // items.
    ServiceCard(
        services,
        remember(router, shop) {
            { openBusinessService(router, shop) }
        }
    )
}

private fun openBusinessService(router: (String, Map<String, Any?>) -> Unit, shop: Shop) {
    // "root" is passed as false together with the full Shop; the image management route below uses
    // the same pair.
    router(
        "pages/shop/stores/business_service/business_service",
        mapOf("shop" to shop, "root" to false)
    )
}

@Composable
private fun LazyItemScope.imagesItem(
    images: List<String>,
    router: (String, Map<String, Any?>) -> Unit,
    shop: Shop,
    shopState: MutableState<Shop?>,
) {
    // Two callbacks: the header link opens image management for this shop, and the thumbnail
    // callback receives the tapped slot index.
    ShopImagesCard(
        images,
        remember(router, shop) {
            { openShopImg(router, shop) }
        },
        remember(shopState, router) {
            { index: Int -> previewImage(router, shopState, index) }
        }
    )
}

private fun openShopImg(router: (String, Map<String, Any?>) -> Unit, shop: Shop) {
    router(
        "pages/shop/stores/shop_img/shop_img",
        mapOf("shop" to shop, "root" to false)
    )
}

/**
 * A null shop yields an empty list, because shopImages has a nullable receiver.
 */
private fun currentShopImages(shopState: MutableState<Shop?>): List<String> = currentShop(shopState).shopImages()

/**
 * Opens the image viewer on the current shop's cleaned image list, starting at the tapped index.
 */
internal fun previewImage(
    router: (String, Map<String, Any?>) -> Unit,
    shopState: MutableState<Shop?>,
    index: Int,
) {
    val images = currentShopImages(shopState)
    // An index outside the list, for example slot 2 when only two images exist, returns without
    // navigating.
    if (index !in images.indices) {
        return
    }
    // Sends the whole list with the start index and fixed viewer flags: full mode, delete hidden,
    // download shown.
    router(
        "pages/common/image_preview/image_preview",
        mapOf(
            "urls" to images,
            "index" to index,
            "mode" to "full",
            "showDelete" to false,
            "showDownload" to true
        )
    )
}

private fun contactKey(index: Int, contact: BusinessContactModel): Any {
    // Example: userId 42 at position 3 gives the key "42_3".
    return "${contact.userId}_${index}"
}

private fun clearTextValue(state: MutableState<String>) {
    state.value = ""
}

// Lays out a store's name and corporate badge, its business licence link,
// business hours and address.
@Composable
private fun BusinessInfo(
    shop: Shop,
    onLicense: () -> Unit
) {
    // Lays out, top to bottom: the title row, an optional corporate row, the hours line, and an
    // optional address line.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 10.dp, bottom = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Title row: store name (left) + corp auth tag (right)
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight with fill = false lets the name take only the width it needs, so the badge
            // sits right after a short name while a long name is ellipsized before it.
            Text(
                text = shop.storeName,
                modifier = Modifier.weight(1f, fill = false),
                color = colorResource(R.color.color_000000),
                fontSize = displayService.getFontSize(19f).sp,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1
            )
            // The badge drawable depends only on whether corpName is non-blank.
            Image(
                painter = painterResource(id = if (shop.corpName.isNotBlank()) R.drawable.shop_corp_auth else R.drawable.shop_corp_noauth),
                contentDescription = null,
                modifier = Modifier.padding(start = 8.dp).size(width = 40.dp, height=16.dp),
                contentScale = ContentScale.Fit
            )
        }
        // Info lines (corp / license / hours / address)
        if (shop.corpName.isNotBlank()) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The weighted inner row takes the free width, which keeps the licence link pinned
                // to the right edge.
                Row(
                    modifier = Modifier.weight(1f),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Image(
                        painter = painterResource(id = R.drawable.qi),
                        contentDescription = null,
                        modifier = Modifier.size(14.dp)
                    )
                    Text(
                        text = shop.corpName,
                        modifier = Modifier.padding(start = 6.dp).weight(1f),
                        color = colorResource(R.color.color_606060),
                        fontSize = displayService.getFontSize(12f).sp,
                        overflow = TextOverflow.Ellipsis,
                        softWrap = false,
                        maxLines = 1
                    )
                }
                // The licence text and its arrow share one clickable row, so both respond to a
                // tap.
                Row(
                    modifier = Modifier.clickable(onClick = onLicense),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = "营业执照",
                        color = colorResource(R.color.color_333333),
                        fontSize = displayService.getFontSize(12f).sp,
                    )
                    Icon(
                        symbol ="\uEAC3",
                            iconSize =10.0f,
                            iconColor = colorResource(R.color.color_333333),
                            modifier = Modifier.padding(start = 3.dp),
                    )
                }
            }
        }
        // The hours line is always shown, even when businessTime is blank, with only its prefix
        // label.
        InfoLine(
            R.drawable.shop_time,
            text = "营业时间：${shop.businessTime}",
            top = 10.dp
        )
        if (shop.storeLocation.address.isNotBlank()) {
            // Int.MAX_VALUE lets the address wrap over as many lines as needed, and InfoLine then
            // clips instead of ellipsizing.
            InfoLine(
                R.drawable.shop_pos,
                text = "经营地址：${shop.storeLocation.address}",
                top = 8.dp,
                maxLines = Int.MAX_VALUE
            )
        }
    }
}

@Composable
private fun InfoLine(
    icon: Int,
    text: String,
    top: Dp,
    maxLines: Int = 1,
    iconTopAligned: Boolean = false
) {
    // With iconTopAligned the row aligns to the top and pushes the icon down 2dp; otherwise icon
    // and text are centred vertically.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(top = top),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = if (iconTopAligned) Alignment.Top else Alignment.CenterVertically
    ) {
        Image(
            painter = painterResource(icon),
            contentDescription = null,
            modifier = Modifier
                .padding(top = if (iconTopAligned) 2.dp else 0.dp)
                .size(12.dp),
            contentScale = ContentScale.Fit
        )
        // The text is weighted so it fills the rest of the row and wraps or truncates inside it.
        Text(
            text = text,
            modifier = Modifier
                .padding(start = 6.dp)
                .weight(1f),
            color = colorResource(R.color.color_606060),
            fontSize = getDisplayService().getFontSize(12f).sp,
            overflow = if (maxLines == Int.MAX_VALUE) TextOverflow.Clip else TextOverflow.Ellipsis,
            maxLines = maxLines,
        )
    }
}

/**
 * Shared grey rounded card. Callers can override the inner padding; the outer margins are fixed.
 */
@Composable
private fun SectionCard(
    horizontalPadding: Dp = 15.dp,
    topPadding: Dp = 10.dp,
    bottomPadding: Dp = 10.dp,
    content: @Composable ColumnScope.() -> Unit
) {
    // Modifier order matters: the first padding is an outer margin of 10dp above and 5dp below,
    // outside the grey area; clip and background then paint the card, and the second padding
    // insets the content.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 10.dp, bottom = 5.dp)
            .clip(RoundedCornerShape(7.5.dp))
            .background(colorResource(R.color.color_F0F0F0))
            .padding(
                start = horizontalPadding,
                end = horizontalPadding,
                top = topPadding,
                bottom = bottomPadding
            ),
        horizontalAlignment = Alignment.Start,
        content = content
    )
}

// Section title row with a "查看更多" link on the right that calls onMore.
@Composable
private fun SectionHeader(
    title: String,
    onMore: () -> Unit,
    startPadding: Dp = 0.dp,
    endPadding: Dp = 0.dp
) {
    // The weighted title takes the leftover width, pushing the "more" link to the right edge.
    Row(
        Modifier.fillMaxWidth().padding(start = startPadding, end = endPadding, bottom = 7.5.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            title,
            Modifier.weight(1f),
            color = colorResource(R.color.color_000000),
            fontSize = (getDisplayService().getFontSize(15f)).sp,
            fontWeight = FontWeight.Bold
        )
        // The label and the arrow form one clickable row that calls onMore.
        Row(
            Modifier.clickable { onMore() },
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                "查看更多",
                color = colorResource(R.color.color_8B8B8B),
                fontSize = (getDisplayService().getFontSize(12f)).sp,
                lineHeight = (getDisplayService().getFontSize(13f)).sp
            )
            Icon(
                "\ueac3",
                14.0f,
                colorResource(R.color.color_A9A9A9),
                modifier = Modifier.padding(start = 2.dp)
            )
        }
    }
}

/**
 * Icon grid of the shop's services under a header whose link opens the service page.
 */
@Composable
private fun ServiceCard(services: List<ServiceButton>, onMore: () -> Unit) {
    SectionCard {
        SectionHeader("服务项目", onMore)
        // Lay the services out five per row; short rows are padded with empty cells.
        services.chunked(5).forEach { rows ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // Every cell is weight(1f) with a fixed 68dp height, so icons line up in columns
                // whether a label takes one line or two.
                rows.forEach { service ->
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .height(68.dp)
                            .padding(top = 5.dp, bottom = 4.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        AsyncImage(
                            model = service.icon,
                            contentDescription = null,
                            modifier = Modifier.size(27.5.dp),
                            contentScale = ContentScale.Fit,
                        )
                        Text(
                            text = service.name,
                            color = colorResource(R.color.color_8B8B8B),
                            fontSize = getDisplayService().getFontSize(12f).sp,
                            lineHeight = getDisplayService().getFontSize(13f).sp,
                            modifier = Modifier.padding(top = 3.dp),
                            maxLines = 2,
                            overflow = TextOverflow.Clip,
                        )
                    }
                }
                // Fills short rows with weighted spacers so cells keep a fifth of the width.
                // Example: 7 services make rows of 5 and 2, and the second row gets 3 spacers.
                repeat(5 - rows.size) {
                    Spacer(modifier = Modifier.weight(1f))
                }
            }
        }
    }
}

@Composable
private fun ShopImagesCard(
    images: List<String>,
    onMore: () -> Unit,
    onImage: (Int) -> Unit,
) {
    // Zero horizontal padding on the card: the header and the image row add their own 15dp insets
    // instead.
    SectionCard(0.dp, 12.5.dp, 12.5.dp) {
        ShopImagesCardContent(onMore, images, onImage)
    }
}

// Content of the shop image card: a section header followed by one large
// thumbnail and a column of two smaller ones.
@Composable
private fun ColumnScope.ShopImagesCardContent(
    onManageImage: () -> Unit,
    images: List<String>,
    onPreviewImage: (Int) -> Unit
) {
    SectionHeader("商家展示", onManageImage, 15.dp, 10.dp)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 15.dp, end = 15.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        // Slot 0 takes the width left after the 110dp side column and its 5dp gap.
        ImageThumb(
            model = images.getOrNull(0).orEmpty(),
            modifier = Modifier
                .weight(1f)
                .height(150.dp),
            onClick = { onPreviewImage(0) }
        )

        // Two 72.5dp thumbs inside 150dp with SpaceBetween leave exactly a 5dp gap (150 - 2 ×
        // 72.5), so both columns end level.
        Column(
            modifier = Modifier
                .padding(start = 5.dp)
                .width(110.dp)
                .height(150.dp),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.Start
        ) {
            ImageThumb(
                model = images.getOrNull(1).orEmpty(),
                modifier = Modifier
                    .width(110.dp)
                    .height(72.5.dp),
                onClick = { onPreviewImage(1) }
            )
            ImageThumb(
                model = images.getOrNull(2).orEmpty(),
                modifier = Modifier
                    .width(110.dp)
                    .height(72.5.dp),
                onClick = { onPreviewImage(2) }
            )
        }
    }
}

// Clickable only when there is an image to show.
@Composable
private fun ImageThumb(
    model: String,
    modifier: Modifier,
    onClick: () -> Unit
) {
    // Clipping before clickable keeps the touch ripple inside the rounded corners; Crop fills the
    // fixed box without distorting the image.
    AsyncImage(
        model = model,
        contentDescription = null,
        modifier = modifier
            .clip(RoundedCornerShape(5.dp))
            .clickable(enabled = model.isNotBlank(), onClick = { onClick() }),
        contentScale = ContentScale.Crop
    )
}

/**
 * Builds the customer count label. Example: 25000 is over 10,000, so 25000 / 10000 gives "2.5"
 * plus the 万 suffix. 10,000 itself and 10 both fall to the else branch and are shown as plain
 * numbers.
 */
private fun formatStoreBusinessCustomers(customers: Int): String = when {
    customers < 10 -> "服务客户数：${(20..60).random()}"
    customers > 10_000 -> "服务客户数：${String.format("%.1f", customers / 10_000f)}万"
    else -> "服务客户数：$customers"
}

private val ContactPhoneHeights = listOf(60.dp, 45.dp, 41.dp)

/**
 * One salesman card with a portrait, name, customer count and action buttons, and an optional
 * day-off badge. The Box stacks the badge on top of the row.
 */
@Composable
internal fun BusinessContactRow(item: BusinessContactModel, onWx: () -> Unit, onCall: () -> Unit) {
    Box(modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp)) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(64.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(colorResource(R.color.color_F0F0F0)),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The portrait comes first; the weighted column then takes the width between it and
            // the buttons.
            ContactPortrait(item)
            Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                Text(
                    text = item.nickname,
                    color = colorResource(R.color.color_000000),
                    fontSize = getDisplayService().getFontSize(14f).sp,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                Text(
                    text = formatStoreBusinessCustomers(item.customers),
                    modifier = Modifier.padding(top = 2.dp),
                    color = colorResource(R.color.color_A9A9A9),
                    fontSize = getDisplayService().getFontSize(11f).sp
                )
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The WeChat button appears only when a wx id is present. The call button is
                // always shown, and callBusiness handles a blank phone.
                if (item.wx.isNotBlank()) {
                    CircleIconButton(R.drawable.shop_wx, onWx)
                }
                CircleIconButton(R.drawable.shop_call, onCall)
            }
        }
        // Day-off badge drawn over the contact row
        if (item.isBusinessOff) {
            // Same 64dp height as the row below, so the badge is centred over the card; the row's
            // bottom padding lies outside both.
            Row(
                modifier = Modifier.fillMaxWidth().height(64.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Image(
                    painter = painterResource(R.drawable.shop_dayoff),
                    contentDescription = null,
                    modifier = Modifier.size(35.dp)
                )
            }
        }
    }
}

@Composable
private fun ContactPortrait(
    model: BusinessContactModel
) {
    // Padding comes before size and clip, so the margins sit outside the 40dp circle.
    val boxModifier = Modifier
        .padding(start = 15.dp, end = 10.dp)
        .size(40.dp)
        .clip(CircleShape)
    // Without a portrait URL the bundled placeholder is shown
    if (model.portrait.isBlank()) {
        Image(
            painter = painterResource(R.drawable.portrait),
            contentDescription = null,
            modifier = boxModifier,
            contentScale = ContentScale.Crop
        )
    } else {
        // The portrait URL is loaded with the thumbnail style parameter added.
        AsyncImage(
            model = model.portrait.appendOssThumbStyle(),
            contentDescription = null,
            modifier = boxModifier,
            contentScale = ContentScale.Crop
        )
    }
}

/**
 * Expression-bodied: the composable is just this Row. Its end padding is applied before size and
 * clip, so the 14dp gap lies outside the 36dp white circle.
 */
@Composable
private fun CircleIconButton(
    icon: Int,
    onClick: () -> Unit
) = Row(
    modifier = Modifier
        .padding(end = 14.dp)
        .size(36.dp)
        .clip(CircleShape)
        .background(colorResource(R.color.color_FFFFFF))
        .clickable { onClick() },
    horizontalArrangement = Arrangement.Center,
    verticalAlignment = Alignment.CenterVertically
) {
    Image(
        painter = painterResource(icon),
        contentDescription = null,
        modifier = Modifier.size(20.dp)
    )
}

/**
 * A blank phone shows a toast and never starts a call.
 */
internal fun callBusiness(item: BusinessContactModel) {
    if (item.phone.isBlank()) {
        Uni.showToast("暂无联系电话")
        return
    }
    Uni.makePhoneCall(item.phone)
}

/**
 * Copies the contact fields one to one; only isBusinessOff is converted to a Boolean on the way.
 */
private fun ShopBusinessContact.toBusinessContactModel() = BusinessContactModel(
    userId = userId,
    nickname = nickname,
    portrait = portrait,
    phone = phone,
    wx = wx,
    customers = customers,
    isBusinessOff = isBusinessOff.asBoolean()
)

/**
 * Example: [" a.jpg ", "  "] becomes ["a.jpg"]. A null Shop or a missing list gives an empty list.
 */
private fun Shop?.shopImages() =
    (this?.let { this.shopImg } ?: emptyList())
        .map { it.trim() }
        .filter { it.isNotBlank() }

/**
 * Turns the shop's service selections into display buttons.
 */
private fun serviceButtons(items: List<BusinessServiceItem>): List<ServiceButton> {
    // Only selected items count, and only their names are kept, so duplicates collapse and
    // sortIndex plays no part.
    val selected = items.filter { it.selected }.map { it.itemName }.toSet()
    // The order follows serviceList, not the server's list, and at most 10 buttons are kept, which
    // is at most two rows of five in ServiceCard.
    return serviceList
        .filter { it.name in selected }
        .take(10)
}

// Adds the OSS thumbnail style to the URL unless it is blank or already carries it
private fun String.appendOssThumbStyle(): String {
    // The URL is trimmed before the checks, so the returned string never carries surrounding
    // spaces.
    val raw = trim()
    if (raw.isBlank() || raw.contains("x-oss-process=style/suoluetu")) return raw
    // A URL that already has a query string gets "&", otherwise "?". For example "a.jpg?v=2" gains
    // "&" followed by the style parameter.
    val separator = if (raw.contains("?")) "&" else "?"
    return "$raw${separator}x-oss-process=style/suoluetu"
}

// Accepts either a Shop or its raw map form
private fun Any?.asShopOrNull(): Shop? {
    // Already-typed shops pass through unchanged; anything that does not read as a map gives null,
    // and the page then loads the shop itself.
    if (this is Shop) return this
    val source = asMap() ?: return null
    // A missing uinfo becomes an empty map, so every uinfo field takes its default instead of
    // failing.
    val uinfo = source["uinfo"].asMap().orEmpty()
    return Shop(
        uinfo = ShopUinfo(
            wx = uinfo["wx"].asString(),
            phone = uinfo["phone"].asString(),
            portraitUrl = uinfo["portraitUrl"].asString(),
            nickname = uinfo["nickname"].asString(),
            userId = uinfo["userId"].asInt()
        ),
        storeId = source["storeId"].asInt(),
        storeName = source["storeName"].asString(),
        corpName = source["corpName"].asString(),
        businessTime = source["businessTime"].asString(),
        storeLocation = source["storeLocation"].asShopLocation(),
        companyIntro = source["companyIntro"].asString(),
        businessService = asBusinessServiceList(source["businessService"]),
        shopImg = source["shopImg"].asStringList(),
        storeRole = source["storeRole"].asString(),
        market = source["market"].asBoolean(),
        marketShop = source["marketShop"].asBoolean(),
        storePortrait = source["storePortrait"].asString(),
        storeOwner = source["storeOwner"].asInt()
    )
}

/**
 * Typed values pass through, maps are converted field by field, and anything else gives a default
 * ShopLocation.
 */
private fun Any?.asShopLocation(): ShopLocation {
    if (this is ShopLocation) return this
    val source = asMap() ?: return ShopLocation()
    return ShopLocation(
        address = source["address"].asString(),
        province = source["province"].asString(),
        city = source["city"].asString(),
        location = source["location"].asShopLocationInfo()
    )
}

/**
 * Same three-way rule one level deeper, for the nested location record.
 */
private fun Any?.asShopLocationInfo(): ShopLocationInfo {
    if (this is ShopLocationInfo) return this
    val source = asMap() ?: return ShopLocationInfo()
    return ShopLocationInfo(
        address = source["address"].asString(),
        location = source["location"].asShopLocationPoint(),
        title = source["title"].asString()
    )
}

/**
 * Example: 31.2 stays 31.2, "31.2" parses to 31.2, and "abc" or null gives 0.0.
 */
private fun Any?.asDouble(): Double = (this as? Number)?.toDouble() ?: (this as? String)?.toDoubleOrNull() ?: 0.0

/**
 * Missing or unreadable coordinates become 0.0 each, never null.
 */
private fun Any?.asShopLocationPoint(): ShopLocationPoint {
    if (this is ShopLocationPoint) return this
    val source = asMap() ?: return ShopLocationPoint()
    return ShopLocationPoint(
        lng = source["lng"].asDouble(),
        lat = source["lat"].asDouble()
    )
}

// This part of the file holds the JSON-reading helpers: each one turns a loosely typed
// value (a list, JSON array, JSON object, string, number or boolean) into a typed value,
// falling back to a default when the value cannot be read. It also has three small
// callbacks that store a value into a state holder.
private fun asBusinessServiceList(value: Any?): List<BusinessServiceItem> {
    // Items that cannot be read as a map are dropped, not kept as empty entries.
    return when (value) {
        is List<*> -> value.mapNotNull(::asBusinessServiceItemOrNull)
        is JSONArray -> (0 until value.length()).mapNotNull { asBusinessServiceItemOrNull(value.opt(it)) }
        is String -> value.trim()
            .takeIf { it.isNotEmpty() }
            ?.let { raw ->
                runCatching { asBusinessServiceList(JSONArray(raw)) }.getOrDefault(emptyList())
            }
            .orEmpty()
        else -> emptyList()
    }
}

private fun asBusinessServiceItemOrNull(value: Any?): BusinessServiceItem? {
    if (value is BusinessServiceItem) return value
    // The call with an argument resolves to the private asMap below, which also parses JSON object
    // strings.
    val itemMap = asMap(value) ?: return null
    // Example: {"name": "A", "selected": "1"} has no itemName, so the name falls back to "A"; "1"
    // reads as true and sortIndex defaults to 0.
    return BusinessServiceItem(
        itemName = asString(itemMap["itemName"], asString(itemMap["name"])),
        sortIndex = asInt(itemMap["sortIndex"]),
        selected = asBoolean(itemMap["selected"])
    )
}

private fun asStringList(value: Any?): List<String> {
    return when (value) {
        is List<*> -> value.mapNotNull { asString(it).takeIf(String::isNotBlank) }
        is JSONArray -> (0 until value.length())
            .mapNotNull { asString(value.opt(it)).takeIf(String::isNotBlank) }
        is String -> {
            val raw = value.trim()
            if (raw.isEmpty()) {
                emptyList()
            } else {
                // Text that is not a JSON array is kept as one element. For example "a.jpg" gives
                // ["a.jpg"], while ["a",""] parsed from JSON gives ["a"].
                runCatching {
                    val jsonArray = JSONArray(raw)
                    (0 until jsonArray.length())
                        .mapNotNull { asString(jsonArray.opt(it)).takeIf(String::isNotBlank) }
                }.getOrElse { listOf(raw) }
            }
        }
        else -> emptyList()
    }
}

private fun asMap(value: Any?): Map<String, Any?>? {
    // JSONObject.NULL is handled like a real null, so JSON nulls never become maps.
    if (value == null || value == JSONObject.NULL) return null
    return when (value) {
        is Map<*, *> -> {
            // Keys are turned into strings with toString, so a null key becomes "null" and keys
            // that print the same collide, with the later entry winning.
            value.entries.associate { it.key.toString() to it.value }
        }
        is JSONObject -> {
            toMap(value)
        }
        is String -> {
            // Blank text gives null; other text must parse as a JSON object, and on failure null
            // is returned instead of throwing.
            val raw = value.trim().takeIf(String::isNotEmpty) ?: return null
            runCatching {
                toMap(JSONObject(raw))
            }.getOrNull()
        }
        else -> null
    }
}

// Copies a JSON object into a map, turning JSONObject.NULL values into null.
private fun toMap(jsonObject: JSONObject): Map<String, Any?> {
    return buildMap {
        val iterator = jsonObject.keys()
        while (iterator.hasNext()) {
            val key = iterator.next()
            // Only top-level values are converted; nested JSONObject and JSONArray values stay as
            // they are for the other readers to handle.
            put(key, jsonObject.opt(key).takeUnless { it == JSONObject.NULL })
        }
    }
}

private fun asString(value: Any?, defaultValue: String = ""): String {
    return when (value) {
        // Null and JSON null give the caller's default, which lets asBusinessServiceItemOrNull
        // chain a fallback key.
        null, JSONObject.NULL -> defaultValue
        is String -> value
        is Number, is Boolean -> value.toString()
        else -> defaultValue
    }
}

/**
 * Example: "12" gives 12; "12.7" fails the Int parse and then truncates to 12 through Double; true
 * gives 1. Text that is not numeric falls back to the default.
 */
private fun asInt(value: Any?, defaultValue: Int = 0): Int {
    return when (value) {
        null, JSONObject.NULL -> defaultValue
        is Number -> value.toInt()
        is String -> value.trim().toIntOrNull()
            ?: value.trim().toDoubleOrNull()?.toInt()
            ?: defaultValue
        is Boolean -> if (value) 1 else 0
        else -> defaultValue
    }
}

/**
 * Same rules as asInt, without truncation. Booleans map to 1.0 or 0.0.
 */
private fun asDouble(value: Any?, defaultValue: Double = 0.0): Double {
    return when (value) {
        null, JSONObject.NULL -> defaultValue
        is Number -> value.toDouble()
        is String -> value.trim().toDoubleOrNull() ?: defaultValue
        is Boolean -> if (value) 1.0 else 0.0
        else -> defaultValue
    }
}

private fun asBoolean(value: Any?, defaultValue: Boolean = false): Boolean {
    return when (value) {
        // Numbers are truncated before the test, so 0.5 becomes 0 and reads as false.
        null, JSONObject.NULL -> defaultValue
        is Boolean -> value
        is Number -> value.toInt() != 0
        is String -> {
            // Any non-blank text other than the listed "off" words counts as true.
            when (value.trim().lowercase()) {
                "0", "false", "否", "关闭" -> false
                "" -> defaultValue
                else -> true
            }
        }
        else -> defaultValue
    }
}

private fun setShop(state: MutableState<Shop>, shop: Shop) {
    state.value = shop
}

private fun setContacts(state: MutableState<List<BusinessContactModel>>, contacts: List<BusinessContactModel>) {
    state.value = contacts
}

private fun setText(state: MutableState<String>, text: String) {
    state.value = text
}
