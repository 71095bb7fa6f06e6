/*
 * Shows a store's selected business services as a five-column icon grid, with edit controls only
 * when the "root" param is true. Shop state starts from the "shop" navigation param, which may be
 * a Shop, a Map, a JSONObject or a JSON string, converted by the lenient as* helpers at the
 * bottom. A launch effect loads the current shop from shopService when no shop was passed or when
 * root is set. For root, a lifecycle observer repeats that load, forced, on every later resume and
 * leaves the page once nothing stays selected. selectedServiceButtons keeps the ServiceList
 * entries whose names are selected in the shop, in ServiceList's order.
 */
package cn.valrorio.shop.pages.shop.stores.business_service

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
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
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import cn.valrorio.common.components.ImageThumb
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.models.BusinessServiceItem
import cn.valrorio.common.models.Shop
import cn.valrorio.common.models.ShopUinfo
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.shopService
import cn.valrorio.core.utils.Logger
import cn.valrorio.shop.R
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * ServiceGrid fills each short last row with spacers up to this count, so every cell keeps the
 * same width.
 */
private const val GRID_COLUMN_COUNT = 5
/**
 * Route given to onNavigate by onEdit, together with a storeId parameter.
 */
private const val EDIT_ROUTE = "pages/shop/manage/business_service/business_service"
private val logger = Logger("StoresBusinessService")

/**
 * Fixed list of services that can be shown. A shop item appears only when its itemName equals one
 * of these names exactly, and the grid follows this list's order, not the shop's sortIndex.
 */
internal val ServiceList = listOf(
    BusinessServiceButton("车辆收购", "https://download.carservice.example/app/service/clsg.png"),
    BusinessServiceButton("车辆销售", "https://download.carservice.example/app/service/clxs.png"),
    BusinessServiceButton("车源置换", "https://download.carservice.example/app/service/cyzh.png"),
    BusinessServiceButton("免费估价", "https://download.carservice.example/app/service/mfgj.png"),
    BusinessServiceButton("分期购车", "https://download.carservice.example/app/service/fqgc.png"),
    BusinessServiceButton("手续代办", "https://download.carservice.example/app/service/sxdb.png"),
    BusinessServiceButton("试乘试驾", "https://download.carservice.example/app/service/scsj.png"),
    BusinessServiceButton("车况讲解", "https://download.carservice.example/app/service/ckjj.png"),
    BusinessServiceButton("整备翻新", "https://download.carservice.example/app/service/zbfx.png"),
    BusinessServiceButton("送车上门", "https://download.carservice.example/app/service/scsm.png"),
    BusinessServiceButton("异地物流", "https://download.carservice.example/app/service/ydwl.png"),
    BusinessServiceButton("三方检测", "https://download.carservice.example/app/service/sfjc.png"),
    BusinessServiceButton("车辆抵押", "https://download.carservice.example/app/service/cldy.png"),
    BusinessServiceButton("车辆寄售", "https://download.carservice.example/app/service/cljs.png"),
    BusinessServiceButton("车辆代购", "https://download.carservice.example/app/service/cldg.png"),
    BusinessServiceButton("新车销售", "https://download.carservice.example/app/service/xcxs.png"),
    BusinessServiceButton("车辆售后", "https://download.carservice.example/app/service/clsh.png"),
    BusinessServiceButton("车辆维修", "https://download.carservice.example/app/service/clwx.png"),
    BusinessServiceButton("代办年检", "https://download.carservice.example/app/service/dbnj.png"),
    BusinessServiceButton("道路救援", "https://download.carservice.example/app/service/dljy.png"),
    BusinessServiceButton("代购车险", "https://download.carservice.example/app/service/dgcx.png"),
    BusinessServiceButton("贴膜改色", "https://download.carservice.example/app/service/tmgc.png"),
    BusinessServiceButton("汽车美容", "https://download.carservice.example/app/service/qcmr.png"),
    BusinessServiceButton("过户上牌", "https://download.carservice.example/app/service/ghsp.png"),
    BusinessServiceButton("车辆租赁", "https://download.carservice.example/app/service/clzl.png")
)

@Composable
fun ShopStoresBusinessServicePage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    // Keyed on params, so a new params map reads the flag again; a missing or unrecognised value
    // gives false through asBoolean.
    val root = remember(params) { params["root"].asBoolean(false) }
    // Also keyed on params: a new params map creates a new state holder, so any shop loaded into
    // the old holder is dropped.
    val shopState = remember(params) { mutableStateOf(params["shop"].asShopOrNull()) }

    // For a non-root page that was given a shop, nothing is fetched. On an exception the error is
    // logged and the state keeps its old value. A forced root load that gets a null shop also sees
    // an empty selection, so it calls onBack as well.
    suspend fun loadShop(force: Boolean = false) {
        try {
            if (shopState.value == null || root) shopState.value = shopService.getCurrentShop()
            // A forced refresh as root with nothing selected any more leaves the page.
            if (force && root && selectedServiceButtons(shopState.value).isEmpty()) onBack()
        } catch (error: Exception) {
            logger.error("[StoresBusinessService] load shop failed", error.message)
        }
    }

    // Not forced, so this first load never leaves the page, even when the shop has no selected
    // service.
    LaunchedEffect(Unit) { loadShop() }

    // Restarts when the lifecycle owner or root changes, and the old observer is removed in
    // onDispose before the new one is added.
    DisposableEffect(lifecycleOwner, root) {
        // The first resume seen accompanies entry and is left to the first load.
        var entryResume = true
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME && entryResume) {
                entryResume = false
            } else if (event == Lifecycle.Event.ON_RESUME && root) {
                // Uses the composition's scope, so a reload still running when the page leaves
                // composition is cancelled.
                scope.launch { loadShop(force = true) }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Does nothing for non-root pages. Sends storeId 0 when no shop is loaded yet.
    fun onEdit() {
        if (!root) return
        onNavigate(EDIT_ROUTE, mapOf("storeId" to (shopState.value?.storeId ?: 0)))
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(id = R.color.color_FFFFFF))
    ) {
        NavBar(
            title = "服务项目",
            navBackgroundColor = colorResource(id = R.color.color_FFFFFF),
            onBackClick = onBack,
            rightButton = {
                if (root) {
                    Text(
                        text = "编辑项目",
                        modifier = Modifier
                            .clickable { onEdit() }
                            .padding(horizontal = 10.dp, vertical = 10.dp),
                        color = colorResource(id = R.color.color_000000),
                        fontSize = displayService.getFontSize(16f).sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        )

        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(colorResource(id = R.color.color_FFFFFF))
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Worked out again on every recomposition from the current state, so a finished reload
            // updates the grid.
            ServiceGrid(
                buttons = selectedServiceButtons(shopState.value),
                modifier = Modifier.fillMaxWidth(0.92f).padding(top = 15.dp)
            )
            if (root) {
                EditButton(
                    modifier = Modifier.fillMaxWidth(0.92f).padding(top = 25.dp),
                    onClick = { onEdit() }
                )
            }
            Spacer(modifier = Modifier.height(24.dp))
        }
    }
}

@Composable
private fun ServiceGrid(buttons: List<BusinessServiceButton>, modifier: Modifier = Modifier) {
    Column(modifier = modifier) {
        // The placeholder has the same 68dp height as one grid row.
        if (buttons.isEmpty()) {
            Box(modifier = Modifier.fillMaxWidth().height(68.dp), contentAlignment = Alignment.Center) {
                Text(
                    text = "暂无服务项目",
                    fontSize = displayService.getFontSize(13f).sp,
                    color = colorResource(id = R.color.color_8B8B8B)
                )
            }
        } else {
            // Example: 7 buttons give rows of 5 and 2, and the second row gets 5 - 2 = 3 weighted
            // spacers.
            buttons.chunked(GRID_COLUMN_COUNT).forEach { rowButtons ->
                Row(modifier = Modifier.fillMaxWidth()) {
                    rowButtons.forEach { button ->
                        ServiceItem(button = button, modifier = Modifier.weight(1f).height(68.dp))
                    }
                    repeat(GRID_COLUMN_COUNT - rowButtons.size) {
                        Spacer(modifier = Modifier.weight(1f).height(68.dp))
                    }
                }
            }
        }
    }
}

@Composable
private fun ServiceItem(button: BusinessServiceButton, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Spacer(modifier = Modifier.height(10.dp))
        // Fixed 27.5dp square icon loaded from the button's icon address.
        ImageThumb(
            src = button.icon,
            imageWidth = 27.5.dp,
            imageHeight = 27.5.dp,
            imageBackgroundColor = Color.Transparent
        )
        // Kept to one ellipsised line so a long name cannot grow past the 68dp cell height.
        Text(
            text = button.name,
            modifier = Modifier.fillMaxWidth().padding(start = 2.dp, top = 5.dp, end = 2.dp),
            color = colorResource(id = R.color.color_8B8B8B),
            fontSize = displayService.getFontSize(12f).sp,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}

@Composable
private fun EditButton(
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    Box(
        modifier = modifier
            .height(40.dp)
            .clip(RoundedCornerShape(25.dp))
            .background(colorResource(id = R.color.color_C40000))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = "编辑项目",
            color = colorResource(id = R.color.color_FFFFFF),
            fontSize = displayService.getFontSize(15f).sp,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * Example: the items {A, selected} and {B, not selected} give the set {A}, and the result has A's
 * button only if ServiceList holds a button named A. Duplicate selected names collapse in the set,
 * and selected names missing from ServiceList are dropped without notice.
 */
private fun selectedServiceButtons(shop: Shop?): List<BusinessServiceButton> {
    val selectedNames = (shop?.businessService ?: emptyList())
        .filter { it.selected }
        .map { it.itemName }
        .toSet()
    if (selectedNames.isEmpty()) return emptyList()
    return ServiceList.filter { selectedNames.contains(it.name) }
}

/**
 * A Shop is returned as it is. Any other value that asMap accepts is built field by field, with
 * missing or unconvertible fields turned into 0, "" or false. Anything else gives null.
 */
private fun Any?.asShopOrNull(): Shop? {
    if (this is Shop) return this
    val map = asMap() ?: return null
    val uinfoMap = map["uinfo"].asMap().orEmpty()
    return Shop(
        uinfo = ShopUinfo(
            wx = uinfoMap["wx"].asString(),
            phone = uinfoMap["phone"].asString(),
            portraitUrl = uinfoMap["portraitUrl"].asString(),
            nickname = uinfoMap["nickname"].asString(),
            userId = uinfoMap["userId"].asInt()
        ),
        storeId = map["storeId"].asInt(),
        storeName = map["storeName"].asString(),
        storePortrait = map["storePortrait"].asString(),
        storeOwner = map["storeOwner"].asInt(),
        market = map["market"].asBoolean(),
        marketShop = map["marketShop"].asBoolean(),
        businessService = map["businessService"].asBusinessServiceList()
    )
}

/**
 * Lists and JSONArrays are converted element by element, and elements that are not map-like are
 * dropped. A non-blank string is parsed as a JSON array, and malformed text gives an empty list
 * instead of throwing.
 */
private fun Any?.asBusinessServiceList(): List<BusinessServiceItem> {
    return when (this) {
        is List<*> -> mapNotNull { it.asBusinessServiceItemOrNull() }
        is JSONArray -> (0 until length()).mapNotNull { index -> opt(index).asBusinessServiceItemOrNull() }
        is String -> {
            val text = trim()
            if (text.isEmpty()) emptyList() else runCatching { JSONArray(text).asBusinessServiceList() }.getOrDefault(emptyList())
        }
        else -> emptyList()
    }
}

private fun Any?.asBusinessServiceItemOrNull(): BusinessServiceItem? {
    if (this is BusinessServiceItem) return this
    val map = asMap() ?: return null
    return BusinessServiceItem(
        itemName = map["itemName"].asString(map["name"].asString()),
        sortIndex = map["sortIndex"].asInt(),
        selected = map["selected"].asBoolean()
    )
}

/**
 * Accepts a Map, a JSONObject or JSON object text; blank or unparseable text and other types give
 * null. Map keys go through toString, so a null key becomes "null".
 */
private fun Any?.asMap(): Map<String, Any?>? {
    if (this == null || this == JSONObject.NULL) return null
    return when (this) {
        is Map<*, *> -> entries.associate { (key, value) -> key.toString() to value }
        is JSONObject -> toMap()
        is String -> {
            val text = trim()
            if (text.isEmpty()) null else runCatching { JSONObject(text).toMap() }.getOrNull()
        }
        else -> null
    }
}

/**
 * JSONObject.NULL values become plain null so the as* helpers treat them as missing. Nested
 * JSONObject or JSONArray values are left as they are for asMap and asBusinessServiceList to
 * convert later.
 */
private fun JSONObject.toMap(): Map<String, Any?> {
    return keys().asSequence().associateWith { key ->
        val value = opt(key)
        if (value == JSONObject.NULL) null else value
    }
}

/**
 * Example: "12.7" fails toIntOrNull, is then parsed as a double and truncated to 12, while true
 * gives 1. Other types give the default.
 */
private fun Any?.asInt(defaultValue: Int = 0): Int {
    if (this == null || this == JSONObject.NULL) return defaultValue
    return when (this) {
        is Number -> toInt()
        is String -> trim().toIntOrNull() ?: trim().toDoubleOrNull()?.toInt() ?: defaultValue
        is Boolean -> if (this) 1 else 0
        else -> defaultValue
    }
}

/**
 * Maps, lists and other objects give the default instead of their toString text.
 */
private fun Any?.asString(defaultValue: String = ""): String {
    if (this == null || this == JSONObject.NULL) return defaultValue
    return when (this) {
        is String -> this
        is Number, is Boolean -> toString()
        else -> defaultValue
    }
}

/**
 * Numbers go through toInt first, so 0.5 becomes 0 and gives false. Strings are trimmed and
 * lowercased before matching, and an unrecognised string gives the default.
 */
private fun Any?.asBoolean(defaultValue: Boolean = false): Boolean {
    if (this == null || this == JSONObject.NULL) return defaultValue
    return when (this) {
        is Boolean -> this
        is Number -> toInt() != 0
        is String -> when (trim().lowercase()) {
            "1", "true", "y", "yes", "开启", "是" -> true
            "0", "false", "n", "no", "关闭", "否" -> false
            else -> defaultValue
        }
        else -> defaultValue
    }
}
