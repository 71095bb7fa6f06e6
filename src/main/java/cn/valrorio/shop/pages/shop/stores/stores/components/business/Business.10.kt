package cn.valrorio.shop.pages.shop.stores.stores.components.business

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import cn.valrorio.common.models.BusinessServiceItem
import cn.valrorio.common.models.Shop
import cn.valrorio.common.models.ShopLocation
import cn.valrorio.common.models.ShopLocationInfo
import cn.valrorio.common.models.ShopLocationPoint
import cn.valrorio.common.models.ShopUinfo
import cn.valrorio.common.services.ShopBusinessContact
import cn.valrorio.common.utils.Uni
import cn.valrorio.shop.R
import coil.compose.AsyncImage

@Composable
private fun ContactPortrait(
    model: BusinessContactModel
) {
    // The placeholder and the remote image share this modifier, so both render as the same 40dp
    // circle.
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
        AsyncImage(
            model = model.portrait.appendOssThumbStyle(),
            contentDescription = null,
            modifier = boxModifier,
            contentScale = ContentScale.Crop
        )
    }
}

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

private fun callBusiness(item: BusinessContactModel) {
    // A blank phone shows a toast instead of starting a call.
    if (item.phone.isBlank()) {
        Uni.showToast("暂无联系电话")
        return
    }
    Uni.makePhoneCall(item.phone)
}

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
 * A null Shop and a null shopImg both give an empty list. Entries are trimmed, and blank ones are
 * removed.
 */
private fun Shop?.shopImages() =
    (this?.let { this.shopImg } ?: emptyList())
        .map { it.trim() }
        .filter { it.isNotBlank() }

private fun serviceButtons(items: List<BusinessServiceItem>): List<ServiceButton> {
    // Selected names go into a set, so duplicates collapse. Items whose name matches no entry in
    // serviceList are dropped.
    val selected = items.filter { it.selected }.map { it.itemName }.toSet()
    // The order follows serviceList, not the input items, and at most the first 10 matches are
    // kept.
    return serviceList
        .filter { it.name in selected }
        .take(10)
}

// Adds the OSS thumbnail style to the URL unless it is blank or already carries it
private fun String.appendOssThumbStyle(): String {
    val raw = trim()
    if (raw.isBlank() || raw.contains("x-oss-process=style/suoluetu")) return raw
    // The separator depends on an existing query, e.g. "a.jpg" becomes
    // "a.jpg?x-oss-process=style/suoluetu" and "a.jpg?v=2" becomes
    // "a.jpg?v=2&x-oss-process=style/suoluetu".
    val separator = if (raw.contains("?")) "&" else "?"
    return "$raw${separator}x-oss-process=style/suoluetu"
}

// Accepts either a Shop or its raw map form
private fun Any?.asShopOrNull(): Shop? {
    if (this is Shop) return this
    // Anything that is neither a Shop nor convertible to a map yields null rather than a default
    // Shop.
    val source = asMap() ?: return null
    // A missing or non-map uinfo is treated as an empty map, so each uinfo field is converted from
    // null instead of failing.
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
        businessService = source["businessService"].asBusinessServiceList(),
        shopImg = source["shopImg"].asStringList(),
        storeRole = source["storeRole"].asString(),
        market = source["market"].asBoolean(),
        marketShop = source["marketShop"].asBoolean(),
        storePortrait = source["storePortrait"].asString(),
        storeOwner = source["storeOwner"].asInt()
    )
}

private fun Any?.asShopLocation(): ShopLocation {
    if (this is ShopLocation) return this
    // Unlike the top-level conversion, nested location data that is not a map falls back to a
    // default instance. Bad location data therefore never discards the whole shop.
    val source = asMap() ?: return ShopLocation()
    return ShopLocation(
        address = source["address"].asString(),
        province = source["province"].asString(),
        city = source["city"].asString(),
        location = source["location"].asShopLocationInfo()
    )
}

private fun Any?.asShopLocationInfo(): ShopLocationInfo {
    if (this is ShopLocationInfo) return this
    val source = asMap() ?: return ShopLocationInfo()
    return ShopLocationInfo(
        address = source["address"].asString(),
        location = source["location"].asShopLocationPoint(),
        title = source["title"].asString()
    )
}

private fun Any?.asShopLocationPoint(): ShopLocationPoint {
    if (this is ShopLocationPoint) return this
    val source = asMap() ?: return ShopLocationPoint()
    return ShopLocationPoint(
        lng = source["lng"].asDouble(),
        lat = source["lat"].asDouble()
    )
}
