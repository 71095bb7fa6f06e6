/*
 * Shows a shop's location as a map with a marker, plus a bottom card with the address and a
 * navigation button. The page params are parsed once into StoreLocationPageData, which supplies
 * the coordinates, the display address and the navigation name. The map is drawn only when there
 * are coordinates and a map key. Otherwise a placeholder stands in its place. The key is read from
 * the cached config and read again after a background refresh. Once the map reports it has loaded,
 * the controller places the marker. The navigation button hands the coordinates to Uni.openMap.
 */
package cn.valrorio.shop.pages.shop.car.location

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.common.components.Icon
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.TiandiMap
import cn.valrorio.common.components.TiandiMapController
import cn.valrorio.common.components.TiandiMapMarkerOption
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.configService
import cn.valrorio.core.utils.Logger
import cn.valrorio.shop.R

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

@Composable
fun ShopCarLocationPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {}
) {
    // Keyed on params, so parsing runs again only when a different params map is passed, not on
    // every recomposition.
    val pageData = remember(params) { params.toStoreLocationPageData() }
    val mapController = remember { TiandiMapController() }
    // Starts from the cached config so the map can show at once when a key is already known. The
    // key is trimmed so that a whitespace-only key counts as blank.
    var mapKey by remember {
        mutableStateOf(configService.getConfig().tiandituKey.trim())
    }

    // Runs once per entry to the page. The refresh runs on the IO dispatcher, off the main thread.
    // A failure is only logged, and the key is still re-read afterwards, so the cached value stays
    // in use. Re-reading must come after the refresh, or a newly fetched key would be missed.
    LaunchedEffect(Unit) {
        runCatching {
            withContext(Dispatchers.IO) {
                configService.onPageShowRefresh()
            }
        }.onFailure {
            shopLocationLogger.warn("[ShopCarLocation] refresh config failed", it.message)
        }
        mapKey = configService.getConfig().tiandituKey.trim()
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_F0F0F0)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        NavBar(
            title = "店铺地址",
            onBackClick = onBack
        )

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
        ) {
            // Both conditions are needed. For example, valid coordinates with a blank key show the
            // placeholder that points the user to navigation instead. The marker is set in
            // onLoaded because the controller acts on the map only after it has loaded.
            if (pageData.hasCoordinate && mapKey.isNotBlank()) {
                TiandiMap(
                    mapController,
                    mapKey,
                    listOf(pageData.longitude, pageData.latitude),
                    16,
                    modifier = Modifier.fillMaxSize(),
                    onLoaded = { _ ->
                        mapController.showStoreMarker(pageData)
                    }
                )
            } else {
                // The message tells the two cases apart. With coordinates, only the map is
                // unavailable and navigation still works. Without coordinates, the store has not
                // been located.
                StoreLocationMapPlaceholder(
                    message = if (pageData.hasCoordinate) {
                        "地图暂不可用，可直接使用导航"
                    } else {
                        "店铺暂未定位"
                    }
                )
            }
        }

        // The card is always shown. navigationEnabled only greys the button, so a tap without
        // coordinates still reaches openNavigation, which explains why it can't navigate.
        StoreLocationBottomCard(
            address = pageData.displayAddress,
            navigationEnabled = pageData.hasCoordinate,
            onNavigate = {
                openNavigation(pageData)
            }
        )
    }
}

/**
 * Default zeros and empty strings mean the value is missing. The getters below depend on that.
 */
private data class StoreLocationPageData(
    val storeName: String = "",
    val address: String = "",
    val province: String = "",
    val city: String = "",
    val title: String = "",
    val longitude: Double = 0.0,
    val latitude: Double = 0.0
) {
    /**
     * Joins the non-blank, trimmed parts with spaces. For example, province "A", city "" and
     * address " B " give "A B". When all three are blank it falls back to title, then to a fixed
     * "address not filled in" text.
     */
    val displayAddress: String
        get() = listOf(province, city, address)
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .joinToString(" ")
            .ifBlank { title.ifBlank { address.ifBlank { "店铺暂未填写地址" } } }

    /**
     * Uses storeName, then title, then the display address, so the name is never blank.
     */
    val navigationName: String
        get() = storeName.ifBlank { title.ifBlank { displayAddress } }

    /**
     * Either coordinate being exactly 0.0 counts as missing, so a point on the equator or the
     * prime meridian is treated as unlocated.
     */
    val hasCoordinate: Boolean
        get() = longitude != 0.0 && latitude != 0.0
}

/**
 * Replaces the markers with the single store point and re-centres at zoom 16, the same zoom the
 * map starts with.
 */
private fun TiandiMapController.showStoreMarker(pageData: StoreLocationPageData) {
    if (!pageData.hasCoordinate) return
    setMarkers(
        listOf(
            TiandiMapMarkerOption(
                lon = pageData.longitude,
                lat = pageData.latitude
            )
        )
    )
    setCenter(pageData.longitude, pageData.latitude, 16)
}

/**
 * Without coordinates it shows a modal with no cancel button and returns before opening any map.
 */
private fun openNavigation(pageData: StoreLocationPageData) {
    if (!pageData.hasCoordinate) {
        Uni.showModal(
            content = "店铺创建人还没有定位店铺地址，无法导航",
            showCancel = false
        )
        return
    }
    // openMap reports whether a map app could be opened. When it returns false, a toast tells the
    // user that no map app was found.
    val opened = Uni.openMap(
        latitude = pageData.latitude,
        longitude = pageData.longitude,
        name = pageData.navigationName
    )
    if (!opened) {
        Uni.showFailToast("未找到可用的地图应用")
    }
}

@Composable
private fun StoreLocationMapPlaceholder(
    message: String
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_F0F0F0)),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Icon(
            symbol = "\uEE2D",
            iconSize = 42f,
            iconColor = colorResource(R.color.color_A9A9A9)
        )
        Text(
            text = message,
            modifier = Modifier.padding(top = 12.dp),
            color = colorResource(R.color.color_8B8B8B),
            fontSize = displayService.getFontSize(14f).sp
        )
    }
}

@Composable
private fun StoreLocationBottomCard(
    address: String,
    navigationEnabled: Boolean,
    onNavigate: () -> Unit
) {
    // navigationBarsPadding keeps the card's content above the system navigation bar.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
            .navigationBarsPadding()
            .padding(horizontal = 15.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            symbol = "\uEE21",
            iconSize = 22f,
            iconColor = ShopLocationRed
        )
        Column(
            modifier = Modifier
                .padding(start = 10.dp, end = 12.dp)
                .weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "店铺地址",
                color = colorResource(R.color.color_8B8B8B),
                fontSize = displayService.getFontSize(13f).sp
            )
            Text(
                text = address,
                modifier = Modifier.padding(top = 4.dp),
                color = colorResource(R.color.color_333333),
                fontSize = displayService.getFontSize(15f).sp,
                fontWeight = FontWeight.Medium,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
        }
        // A 21dp corner radius on a 42dp-high box gives a pill shape. The click stays active even
        // when navigation is disabled.
        Box(
            modifier = Modifier
                .size(76.dp, 42.dp)
                .clip(RoundedCornerShape(21.dp))
                .background(if (navigationEnabled) ShopLocationRed else colorResource(R.color.color_C4C4C4))
                .clickable(onClick = onNavigate),
            contentAlignment = Alignment.Center
        ) {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    symbol = "\uEE0F",
                    iconSize = 17f,
                    iconColor = Color.White
                )
                Text(
                    text = "导航",
                    modifier = Modifier.padding(start = 4.dp),
                    color = Color.White,
                    fontSize = displayService.getFontSize(14f).sp
                )
            }
        }
    }
}

// Accepts either a wrapped payload ("data" / "shop") or flat page params,
// falling back level by level when a nested section is missing.
private fun Map<String, Any?>.toStoreLocationPageData(): StoreLocationPageData {
    // Falls back to the params themselves when "data" is missing or is not a map, JSONObject or
    // JSON string. For example, {"data":{"shop":{...}}} descends two levels, while a flat map
    // stays at the top.
    val dataMap = asLocationMap(get("data")) ?: this
    val shopMap = asLocationMap(dataMap["shop"]) ?: dataMap
    // storeLocation is looked for under the shop first, then directly under data.
    val storeLocation = asLocationMap(shopMap["storeLocation"])
        ?: asLocationMap(dataMap["storeLocation"])
        ?: emptyMap()
    // The location block is nested inside storeLocation, with data as the fallback.
    val location = asLocationMap(storeLocation["location"])
        ?: asLocationMap(dataMap["location"])
        ?: emptyMap()
    // Coordinates may sit in a nested "location" or "point" object inside the location block.
    val point = asLocationMap(location["location"])
        ?: asLocationMap(location["point"])
        ?: emptyMap()
    // Address priority is storeLocation, then location, then data. Each step is taken only when
    // the one before is blank.
    val address = storeLocation.firstLocationText("address")
        .ifBlank { location.firstLocationText("address") }
        .ifBlank { dataMap.firstLocationText("address") }
    val title = location.firstLocationText("title", "name")
        .ifBlank { dataMap.firstLocationText("title", "name") }

    // Each coordinate prefers the nested point and falls back to the location block only when the
    // point gives 0.0. For example, point.lng 0 with location.longitude 120.1 yields 120.1.
    return StoreLocationPageData(
        storeName = shopMap.firstLocationText("storeName", "name"),
        address = address,
        province = storeLocation.firstLocationText("province"),
        city = storeLocation.firstLocationText("city"),
        title = title,
        longitude = point.firstLocationDouble("lng", "longitude")
            .takeIf { it != 0.0 }
            ?: location.firstLocationDouble("lng", "longitude"),
        latitude = point.firstLocationDouble("lat", "latitude")
            .takeIf { it != 0.0 }
            ?: location.firstLocationDouble("lat", "latitude")
    )
}

/**
 * Returns the first non-blank value among the keys, in the order given, or "" when none match.
 */
private fun Map<String, Any?>.firstLocationText(vararg keys: String): String {
    keys.forEach { key ->
        asLocationText(this[key]).takeIf { it.isNotBlank() }?.let { return it }
    }
    return ""
}

/**
 * Same search as the text version, but 0.0 is treated as absent so the next key is tried.
 */
private fun Map<String, Any?>.firstLocationDouble(vararg keys: String): Double {
    keys.forEach { key ->
        asLocationDouble(this[key]).takeIf { it != 0.0 }?.let { return it }
    }
    return 0.0
}

/**
 * Map keys are converted with toString. A String is parsed as JSON, and invalid JSON yields null
 * rather than throwing. Null and all other types also yield null.
 */
private fun asLocationMap(value: Any?): Map<String, Any?>? {
    return when (value) {
        is Map<*, *> -> value.entries.associate { it.key.toString() to it.value }
        is JSONObject -> buildMap {
            value.keys().forEach { key ->
                put(key, value.opt(key))
            }
        }
        is String -> runCatching { asLocationMap(JSONObject(value)) }.getOrNull()
        else -> null
    }
}

private fun asLocationText(value: Any?): String {
    // JSONObject.NULL is checked because opt returns it for JSON nulls, and it would otherwise
    // reach the when as a non-null value.
    if (value == null || value == JSONObject.NULL) return ""
    return when (value) {
        is String -> value.trim()
        is Number, is Boolean -> value.toString()
        else -> ""
    }
}

/**
 * Numeric strings are parsed after trimming. Unparseable strings, null and other types become 0.0,
 * which later means "no coordinate".
 */
private fun asLocationDouble(value: Any?): Double {
    return when (value) {
        is Number -> value.toDouble()
        is String -> value.trim().toDoubleOrNull() ?: 0.0
        else -> 0.0
    }
}

/**
 * Used for the address icon and for the enabled navigation button.
 */
private val ShopLocationRed = Color(0xFFC40000)
/**
 * Used for the config-refresh warning.
 */
private val shopLocationLogger = Logger("ShopCarLocation")
