/*
 * Shows a shop's display images as a vertical list of tappable pictures, and lets users with a
 * root role open an edit page. On first composition, the route params, which may arrive directly
 * or wrapped under "data" as a map, JSONObject or JSON string, are converted into a Shop and a
 * root flag. These are kept in remembered state. That state drives the title, the edit button and
 * the image list. Each ON_RESUME re-fetches the current shop for root users, and the page leaves
 * if the shop ends up with no usable images.
 */
package cn.valrorio.shop.pages.shop.stores.shop_img

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.models.Shop
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.shopService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import cn.valrorio.shop.R
import coil.compose.AsyncImage
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

private val storesShopImgLogger = Logger("StoresShopImg")

private const val IMAGE_PREVIEW_ROUTE = "pages/common/image_preview/image_preview"
private const val SHOP_IMG_EDIT_ROUTE = "pages/shop/manage/shop_img/shop_img"

@Composable
fun ShopStoresShopImgPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (route: String, params: Map<String, Any?>) -> Unit = { _, _ -> }
) {
    val coroutineScope = rememberCoroutineScope()
    val lifecycleOwner = LocalLifecycleOwner.current
    val scrollState = rememberScrollState()
    val currentShop = remember { mutableStateOf<Shop?>(null) }
    val isRootUser = remember { mutableStateOf(false) }
    val isInitialized = remember { mutableStateOf(false) }

    // Only root users re-fetch; a null fetch keeps the shop already shown. The emptiness check
    // runs only after initialization, so an empty list seen during loading does not close the
    // page.
    suspend fun refreshCurrentShop() {
        if (!isRootUser.value) return

        val latestShop = shopService.getCurrentShop()
        if (latestShop != null) {
            currentShop.value = latestShop
        }

        if (isInitialized.value && getShopImg(currentShop).isEmpty()) {
            onBack()
        }
    }

    // Keyed on params, so new params cancel and restart loading. The cancellation is rethrown
    // below, so it is not reported as a parameter error.
    LaunchedEffect(params) {
        try {
            val finalParams = params["data"].asMap() ?: params
            val shopFromParams: Shop? = finalParams["shop"].toShopOrNull()
            val targetShop: Shop? = shopFromParams ?: currentShop.value

            // An explicit "root" value wins; otherwise the role on the shop from params decides.
            // With no shop that default is false.
            val rootFromParams = finalParams["root"].asBoolean(defaultValue = targetShop.isRootUser())

            if (targetShop != null) {
                currentShop.value = targetShop
                isRootUser.value = rootFromParams
                isInitialized.value = true
                refreshCurrentShop()
            } else {
                val fetchedShop = shopService.getCurrentShop()
                var root = rootFromParams
                // With no shop in params, the default above came from a null shop and is always
                // false, so the role of the fetched shop is used unless "root" was given.
                if (!finalParams.containsKey("root")) {
                    root = fetchedShop.isRootUser()
                }
                currentShop.value = fetchedShop
                isRootUser.value = root
                isInitialized.value = true
                refreshCurrentShop()
            }
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            storesShopImgLogger.error("[StoresShopImg] loadRouteParams failed", t.message)
            isInitialized.value = true
            Uni.showFailToast("页面参数错误")
            onBack()
        }
    }

    // Re-registering when the root flag or initialization changes matters. A new observer added
    // while the screen is already resumed still receives ON_RESUME, so the refresh runs again with
    // the updated state.
    DisposableEffect(lifecycleOwner, isRootUser.value, isInitialized.value) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                coroutineScope.launch {
                    try {
                        refreshCurrentShop()
                    } catch (t: Throwable) {
                        storesShopImgLogger.error("[StoresShopImg] refresh shop failed", t.message)
                    }
                }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    // A null shop or a market value other than true selects the shop title.
    val navTitle = if (currentShop.value?.market == true) "市场展示" else "店铺展示"

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(id = R.color.color_FFFFFF))
    ) {
        NavBar(
            title = navTitle,
            onBackClick = {
                onBack()
            },
            rightButton = {
                if (isRootUser.value) {
                    // Shown only to root users; the click handler checks the flag again before
                    // navigating.
                    Text(
                        text = "编辑展示",
                        modifier = Modifier
                            .padding(end = 12.dp)
                            .clickable {
                                handleOpenShopImgEditPage(
                                    onNavigate = onNavigate,
                                    isRootUser = isRootUser
                                )
                            }
                            .padding(horizontal = 6.dp, vertical = 4.dp),
                        color = colorResource(id = R.color.color_000000),
                        fontSize = displayService.getFontSize(16f).sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        )

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .background(colorResource(id = R.color.color_FFFFFF))
                .verticalScroll(scrollState)
        ) {
            // Items are read through getShopImg, so blank or whitespace-only entries never produce
            // an image. The index passed to preview matches the filtered list.
            getShopImg(currentShop).forEachIndexed { index, imageUrl ->
                AsyncImage(
                    model = imageUrl,
                    contentDescription = null,
                    modifier = Modifier
                        .padding(start = 15.dp, end = 15.dp, bottom = 15.dp)
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(5.dp))
                        .clickable {
                            handlePreviewShopImg(index, onNavigate, currentShop)
                        },
                    contentScale = ContentScale.FillWidth
                )
            }

            Spacer(modifier = Modifier.height(50.dp))
        }
    }
}

/**
 * Recomputes the filtered list at click time and clamps the index. With 3 urls, index 5 becomes 2.
 * With no urls, nothing happens.
 */
private fun handlePreviewShopImg(
    index: Int,
    onNavigate: (route: String, params: Map<String, Any?>) -> Unit,
    currentShop: MutableState<Shop?>
) {
    val urls = getShopImg(currentShop)
    if (urls.isEmpty()) return

    val safeIndex = index.coerceIn(0, urls.lastIndex)
    onNavigate(
        IMAGE_PREVIEW_ROUTE,
        mapOf(
            "urls" to urls,
            "index" to safeIndex,
            "mode" to "full",
            "showDelete" to false,
            "showDownload" to true
        )
    )
}

/**
 * Opens the edit route with no params and does nothing for non-root users.
 */
private fun handleOpenShopImgEditPage(
    onNavigate: (route: String, params: Map<String, Any?>) -> Unit,
    isRootUser: MutableState<Boolean>
) {
    if (!isRootUser.value) return
    onNavigate(SHOP_IMG_EDIT_ROUTE, emptyMap())
}

/**
 * Trims every entry and drops the blank ones, so [" a ", " ", "b"] becomes ["a", "b"]. A null shop
 * or null image list gives an empty list.
 */
private fun getShopImg(currentShop: MutableState<Shop?>): List<String> {
    return (currentShop.value?.shopImg ?: arrayListOf<String>())
        .map { it.trim() }
        .filter { it.isNotBlank() }
}

/**
 * True only when storeRole equals one of two fixed role strings. A null shop or null role counts
 * as non-root.
 */
private fun Shop?.isRootUser(): Boolean {
    val role = this?.storeRole ?: ""
    return role == "管理员" || role == "管理者"
}

/**
 * A Shop is returned as is. A map, JSONObject or JSON object string is converted field by field,
 * with missing fields falling back to 0, "", false or an empty list.
 */
private fun Any?.toShopOrNull(): Shop? {
    if (this is Shop) return this

    val map = this.asMap() ?: return null

    return Shop(
        storeId = map["storeId"].asInt(),
        storeRole = map["storeRole"].asString(),
        market = map["market"].asBoolean(),
        shopImg = map["shopImg"].asStringList()
    )
}

private fun Any?.asMap(): Map<String, Any?>? {
    return when (this) {
        is Map<*, *> -> entries.associate { entry -> "${entry.key}" to entry.value }
        is JSONObject -> this.toMap()
        is String -> {
            try {
                JSONObject(this).toMap()
            } catch (t: Throwable) {
                null
            }
        }

        else -> null
    }
}

private fun JSONObject.toMap(): Map<String, Any?> {
    val result = linkedMapOf<String, Any?>()
    val keys = this.keys()
    while (keys.hasNext()) {
        val key = keys.next()
        var value: Any? = this.opt(key)
        // JSONObject.NULL is turned into a Kotlin null, so later checks treat it like a missing
        // value.
        if (value == JSONObject.NULL) value = null
        result[key] = value
    }
    return result
}

private fun Any?.asStringList(): List<String> {
    // List and JSONArray entries go through asString and are not trimmed here. Trimming happens
    // later in getShopImg.
    if (this is List<*>) return this.mapNotNull { it.asString().takeIf { value -> value.isNotBlank() } }

    if (this is JSONArray) {
        val result = arrayListOf<String>()
        for (index in 0 until this.length()) {
            val value = this.opt(index).asString()
            if (value.isNotBlank()) result.add(value)
        }
        return result
    }

    if (this is String) {
        val trimmed = this.trim()
        if (trimmed.isBlank()) return emptyList()

        // A string holding a JSON array is expanded into its entries. Any other non-blank string
        // becomes a one-element list, such as a single URL.
        return try {
            val jsonArray = JSONArray(trimmed)
            val result = arrayListOf<String>()
            for (index in 0 until jsonArray.length()) {
                val value = jsonArray.opt(index).asString()
                if (value.isNotBlank()) result.add(value)
            }
            result
        } catch (t: Throwable) {
            listOf(trimmed)
        }
    }

    return emptyList()
}

private fun Any?.asString(defaultValue: String = ""): String {
    // Numbers and booleans become their text, so 12 becomes "12". Maps, lists and other objects
    // fall back to the default.
    if (this == null || this == JSONObject.NULL) return defaultValue
    return when (this) {
        is String -> this
        is Number, is Boolean -> this.toString()
        else -> defaultValue
    }
}

private fun Any?.asInt(defaultValue: Int = 0): Int {
    return when (this) {
        is Number -> this.toInt()
        is String -> this.toIntOrNull() ?: this.toDoubleOrNull()?.toInt() ?: defaultValue
        is Boolean -> if (this) 1 else 0
        else -> defaultValue
    }
}

/**
 * Any nonzero number is true, so 2 gives true. Strings are trimmed and lowercased first, so " Yes
 * " gives true. Unrecognized text gives the default, which lets a caller tell a missing flag from
 * an explicit false.
 */
private fun Any?.asBoolean(defaultValue: Boolean = false): Boolean {
    return when (this) {
        is Boolean -> this
        is Number -> this.toInt() != 0
        is String -> when (this.trim().lowercase()) {
            "1", "y", "yes", "是", "true" -> true
            "0", "n", "no", "否", "false" -> false
            else -> defaultValue
        }

        else -> defaultValue
    }
}
