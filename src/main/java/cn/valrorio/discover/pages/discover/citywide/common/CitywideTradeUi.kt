/*
 * Shared helpers and Compose widgets for the citywide trade pages. The helpers read loosely typed
 * route and order maps, and the widgets render those maps. Route parameters go through
 * citywideRouteData, then resolveCitywideCar or the cw* readers, and the maps that come out are
 * passed to the car, user and status cards, which show placeholder text when a field is blank.
 * Nothing here holds state: taps leave through callbacks, and the caller owns every checked,
 * rating and loading value. The three colour constants give the shared accent, the approved and
 * identity highlight, and the filled-star tint.
 */
package cn.valrorio.discover.pages.discover.citywide.common

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.userService
import cn.valrorio.discover.R
import cn.valrorio.discover.services.asBoolean
import cn.valrorio.discover.services.asListValue
import cn.valrorio.discover.services.asLong
import cn.valrorio.discover.services.asMap
import cn.valrorio.discover.services.asString

import coil.compose.AsyncImage

/**
 * Accent colour for the nav bar's right text, prices, scores, buttons, the section banner and the
 * checked switch track.
 */
val CitywideTradeRed = Color(0xFFC40000)
/**
 * Used for the identity badge on the user card and for the status title when the status is "已同意".
 */
val CitywideTradeGreen = Color(0xFF279F45)
/**
 * Used only for filled stars in CitywideStarRating.
 */
val CitywideTradeOrange = Color(0xFFF68B00)

// Route payloads may be wrapped under "data" or "params"; fall back to the raw map.
fun citywideRouteData(params: Map<String, Any?>): Map<String, Any> {
    // The first map found among "data", "params" and the whole map wins; for example, {"data":
    // {...}, "params": {...}} returns the "data" map and ignores "params".
    @Suppress("UNCHECKED_CAST")
    return (asMap(params["data"]) ?: asMap(params["params"]) ?: params) as Map<String, Any>
}

/**
 * Each cw* reader looks up one key and passes the raw value to the matching converter from the
 * services package, so the conversion rules live in those converters.
 */
fun Map<String, Any?>.cwText(key: String): String = asString(this[key])

/**
 * defaultValue is handed to asLong; it is 0L unless the caller passes another.
 */
fun Map<String, Any?>.cwLong(key: String, defaultValue: Long = 0L): Long = asLong(this[key], defaultValue)

/**
 * defaultValue is handed to asBoolean; it is false unless the caller passes another.
 */
fun Map<String, Any?>.cwBool(key: String, defaultValue: Boolean = false): Boolean = asBoolean(this[key], defaultValue)

/**
 * Falls back to an empty map when asMap yields null, so chains such as cwMap("order").cwMap("car")
 * never meet null.
 */
@Suppress("UNCHECKED_CAST")
fun Map<String, Any?>.cwMap(key: String): Map<String, Any> = (asMap(this[key]) ?: emptyMap()) as Map<String, Any>

/**
 * Keeps list order and drops entries whose text is blank; for example, ["a", " ", "b"] gives ["a",
 * "b"].
 */
fun Map<String, Any?>.cwStrings(key: String): List<String> =
    asListValue(this[key]).mapNotNull { item -> asString(item).takeIf { it.isNotBlank() } }

/**
 * Copies the signed-in user from userService into the key names the user card reads (portraitUrl,
 * nickname, phone, identityStatus, kaopu), so the local user and other users render through the
 * same card. A fresh map is built on each call, so later changes in userService only show after
 * another call.
 */
fun currentCitywideUser(): Map<String, Any> {
    val user = userService.user
    return mapOf(
        "userId" to user.userId,
        "nickname" to user.nickname,
        "phone" to user.phone,
        "portraitUrl" to user.portraitUrl,
        "identityStatus" to user.identity.status,
        "chengxin" to user.chengxin,
        "fuwu" to user.fuwu,
        "kaopu" to user.kaopu,
    )
}

/**
 * Checks three places in turn: order.car, then car, then item.car. The first non-empty map wins;
 * for example, when order.car is empty but car is present, car is returned. When all three are
 * missing, the result is an empty map.
 */
fun resolveCitywideCar(routeData: Map<String, Any>): Map<String, Any> {
    val order = routeData.cwMap("order")
    val car = order.cwMap("car")
    if (car.isNotEmpty()) return car
    val directCar = routeData.cwMap("car")
    if (directCar.isNotEmpty()) return directCar
    return routeData.cwMap("item").cwMap("car")
}

/**
 * Page scaffold with a grey full-screen column, NavBar on top and the page content below it.
 * hasUnsavedChanges and onSave are only forwarded to NavBar.
 */
@Composable
fun CitywideTradePage(
    title: String,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    rightText: String = "",
    onRightClick: (() -> Unit)? = null,
    hasUnsavedChanges: Boolean = false,
    onSave: (() -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(colorResource(id = R.color.color_F0F0F0))
    ) {
        NavBar(
            title = title,
            rightText = rightText,
            rightTextColor = CitywideTradeRed,
            onBackClick = onBack,
            onRightClick = onRightClick,
            confirmUnsavedChanges = hasUnsavedChanges,
            onSaveUnsavedChanges = onSave,
        )
        // content is placed in the Column directly under the nav bar, so the caller handles
        // scrolling.
        content()
    }
}

/**
 * Car summary row with the image, title, specs line and price. When enabled is false, the row
 * takes no clicks and the chevron is hidden.
 */
@Composable
fun CitywideTradeCarCard(
    car: Map<String, Any?>,
    enabled: Boolean = true,
    onClick: () -> Unit = {},
) {
    // Prefer the explicit cover, otherwise the first image of the list.
    val cover = car.cwMap("carImg").cwText("first").ifBlank {
        // Reached only when carImg.first is blank. It takes "url" from the first entry of
        // carImg.list; for example, [{url: "a.jpg"}, {url: "b.jpg"}] gives "a.jpg".
        asString(asMap(asListValue(car.cwMap("carImg")["list"]).firstOrNull())?.get("url"))
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(id = R.color.color_FFFFFF))
            .then(if (enabled) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(15.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AsyncImage(
            model = cover,
            contentDescription = null,
            modifier = Modifier
                .size(width = 120.dp, height = 90.dp)
                .clip(RoundedCornerShape(6.dp))
                .background(colorResource(id = R.color.color_EDEDED)),
            contentScale = ContentScale.Crop,
        )
        // weight(1f) gives this column the width between the image and the chevron. The 90dp
        // minimum height matches the image, so SpaceBetween spreads the title, specs and price
        // over the image's height.
        Column(
            modifier = Modifier
                .weight(1f)
                .heightIn(min = 90.dp)
                .padding(start = 12.dp),
            verticalArrangement = Arrangement.SpaceBetween,
        ) {
            Text(
                text = car.cwText("carSystem").ifBlank { "车辆信息" },
                color = colorResource(id = R.color.color_333333),
                fontSize = 16.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                fontWeight = FontWeight.Bold,
            )
            // Blank parts are dropped before joining, so no empty separators appear; for example,
            // "A", "", "C" gives "A  |  C".
            Text(
                text = listOf(car.cwText("firstLicenceDate"), car.cwText("vehicleMileage"), car.cwText("location"))
                    .filter { it.isNotBlank() }
                    .joinToString("  |  "),
                color = colorResource(id = R.color.color_969696),
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // When the price is blank, the "暂未标价" placeholder shows at 14sp with no suffix;
            // otherwise the price shows at 20sp followed by the smaller "万" unit.
            val price = car.cwText("externalBiddingPrice")
            Row(verticalAlignment = Alignment.Bottom) {
                Text(
                    text = if (price.isBlank()) "暂未标价" else price,
                    color = CitywideTradeRed,
                    fontSize = if (price.isBlank()) 14.sp else 20.sp,
                    fontWeight = FontWeight.Bold,
                )
                if (price.isNotBlank()) {
                    Text(
                        text = "万",
                        color = CitywideTradeRed,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(start = 3.dp, bottom = 2.dp),
                    )
                }
            }
        }
        // The chevron appears only when enabled, which matches the row's clickable state.
        if (enabled) {
            Text(text = "›", color = colorResource(id = R.color.color_969696), fontSize = 24.sp)
        }
    }
}

/**
 * The score default is read from the user's "kaopu" when the composable is called; callers that
 * pass score override it, and scoreLabel changes only the caption.
 */
@Composable
fun CitywideTradeUserCard(
    user: Map<String, Any?>,
    scoreLabel: String = "TA的靠谱",
    score: String = user.cwText("kaopu"),
    showShop: Boolean = false,
    onScoreClick: () -> Unit = {},
    onShopClick: () -> Unit = {},
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(id = R.color.color_FFFFFF))
            .padding(horizontal = 15.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AsyncImage(
            model = user.cwText("portraitUrl"),
            contentDescription = null,
            modifier = Modifier
                .size(50.dp)
                .clip(CircleShape)
                .background(colorResource(id = R.color.color_EDEDED)),
            contentScale = ContentScale.Crop,
        )
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(start = 12.dp),
            verticalArrangement = Arrangement.Top,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = user.cwText("nickname").ifBlank { "车商用户" },
                    color = colorResource(id = R.color.color_333333),
                    fontSize = 16.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    fontWeight = FontWeight.Bold,
                )
                // The identity badge is drawn only when identityStatus has text.
                val identity = user.cwText("identityStatus")
                if (identity.isNotBlank()) {
                    Text(
                        text = identity,
                        color = CitywideTradeGreen,
                        fontSize = 10.sp,
                        modifier = Modifier.padding(start = 8.dp),
                    )
                }
            }
            Text(
                text = user.cwText("phone"),
                color = colorResource(id = R.color.color_606060),
                fontSize = 13.sp,
                modifier = Modifier.padding(top = 5.dp),
            )
            // The shop link is shown only when showShop is true; it has its own click target,
            // separate from the score.
            if (showShop) {
                Text(
                    text = "查看TA的店铺",
                    color = CitywideTradeRed,
                    fontSize = 12.sp,
                    modifier = Modifier
                        .padding(top = 5.dp)
                        .clickable(onClick = onShopClick),
                )
            }
        }
        // The score caption, the value and the chevron form one click target for onScoreClick.
        Row(
            modifier = Modifier.clickable(onClick = onScoreClick),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.Top) {
                Text(scoreLabel, color = CitywideTradeRed, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                // A blank score shows as "5.0" followed by the "分" suffix.
                Text(
                    text = "${score.ifBlank { "5.0" }}分",
                    color = CitywideTradeRed,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            Text(
                text = "›",
                color = colorResource(id = R.color.color_606060),
                fontSize = 22.sp,
                modifier = Modifier.padding(start = 5.dp),
            )
        }
    }
}

/**
 * Label-and-value row. The 1 : 1.4 weights give the label about 42% of the free width and the
 * value about 58%, so long values wrap inside their share. A blank value shows "未填写" in a lighter
 * grey.
 */
@Composable
fun CitywideTradeInfoRow(
    label: String,
    value: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = false,
    onClick: () -> Unit = {},
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .background(colorResource(id = R.color.color_FFFFFF))
            .then(if (enabled) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 15.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            color = colorResource(id = R.color.color_969696),
            fontSize = 14.sp,
            modifier = Modifier.weight(1f),
        )
        Text(
            text = value.ifBlank { "未填写" },
            color = if (value.isBlank()) colorResource(id = R.color.color_A9A9A9) else colorResource(id = R.color.color_333333),
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
            modifier = Modifier.weight(1.4f),
            textAlign = TextAlign.End,
        )
        if (enabled) {
            Text(
                text = "›",
                color = colorResource(id = R.color.color_969696),
                fontSize = 22.sp,
                modifier = Modifier.padding(start = 8.dp)
            )
        }
    }
    // The divider is emitted after the Row rather than inside it, so it becomes a sibling in the
    // caller's layout: under the row in a Column, but beside it in a Row.
    HorizontalDivider(color = colorResource(id = R.color.color_EDEDED), thickness = 0.5.dp)
}

/**
 * The caller owns checked. Both a tap on the row, which sends !checked, and a tap on the Switch
 * call onCheckedChange, so the switch moves only if the caller feeds the new value back.
 */
@Composable
fun CitywideTradeSwitchRow(
    label: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(id = R.color.color_FFFFFF))
            .clickable(onClick = { onCheckedChange(!checked) })
            .padding(horizontal = 15.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            color = colorResource(id = R.color.color_333333),
            fontSize = 14.sp,
            modifier = Modifier.weight(1f),
        )
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            colors = SwitchDefaults.colors(
                checkedThumbColor = Color.White,
                checkedTrackColor = CitywideTradeRed,
            ),
        )
    }
}

/**
 * Full-width red banner that wraps the given text in arrow markers.
 */
@Composable
fun CitywideTradeSectionTip(text: String) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(CitywideTradeRed)
            .padding(vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = "--- ↓ $text ↓ ---",
            color = Color.White,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * Bottom action bar. The background is applied before navigationBarsPadding, so the white area
 * also covers the system navigation inset.
 */
@Composable
fun CitywideTradeBottomActions(
    primaryText: String,
    enabled: Boolean = true,
    onPrimary: () -> Unit,
    secondaryText: String = "",
    onSecondary: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(colorResource(id = R.color.color_FFFFFF))
            .navigationBarsPadding()
            .padding(horizontal = 15.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The outlined secondary button appears only when secondaryText is non-blank. Both buttons
        // have weight 1, so they split the width equally, or the primary button fills it alone.
        // enabled affects only the primary button.
        if (secondaryText.isNotBlank()) {
            OutlinedButton(
                onClick = onSecondary,
                modifier = Modifier
                    .weight(1f)
                    .height(44.dp),
                shape = RoundedCornerShape(22.dp),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = CitywideTradeRed),
            ) {
                Text(text = secondaryText, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            }
        }
        Button(
            onClick = onPrimary,
            modifier = Modifier
                .weight(1f)
                .height(44.dp),
            shape = RoundedCornerShape(22.dp),
            enabled = enabled,
            colors = ButtonDefaults.buttonColors(
                containerColor = CitywideTradeRed,
                disabledContainerColor = colorResource(id = R.color.color_999999),
            ),
        ) {
            Text(text = primaryText, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * Five stars, each filled when its index is at most value; for example, value 3 gives three filled
 * and two hollow stars. A value of 0 or less leaves all of them hollow, and one above 5 fills all
 * of them.
 */
@Composable
fun CitywideStarRating(
    label: String,
    value: Int,
    enabled: Boolean = true,
    onChange: (Int) -> Unit = {},
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(id = R.color.color_FFFFFF))
            .padding(horizontal = 15.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(label, color = colorResource(id = R.color.color_606060), fontSize = 14.sp)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 10.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top,
        ) {
            (1..5).forEach { index ->
                Text(
                    text = if (index <= value) "★" else "☆",
                    color = if (index <= value) CitywideTradeOrange else colorResource(id = R.color.color_A9A9A9),
                    fontSize = 34.sp,
                    modifier = Modifier
                        .padding(horizontal = 5.dp)
                        .then(if (enabled) Modifier.clickable { onChange(index) } else Modifier),
                )
            }
        }
    }
}

@Composable
fun CitywideStatusCard(
    order: Map<String, Any?>,
    actionName: String,
) {
    val status = order.cwText("applyStatus")
    // The first padding acts as an outer margin; clip and background then form the white rounded
    // card, and the second padding insets its content.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(15.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(colorResource(id = R.color.color_FFFFFF))
            .padding(15.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Status "已同意" together with orderStatus "已完成" gives "actionName 已完成". Any other non-blank
        // status is put in front of actionName with no space, for example "已拒绝" and "X" give
        // "已拒绝X". A blank status leaves actionName alone. The title is green only for "已同意".
        Text(
            text = if (status == "已同意" && order.cwText("orderStatus") == "已完成") "$actionName 已完成" else if (status.isNotBlank()) "$status$actionName" else actionName,
            color = if (status == "已同意") CitywideTradeGreen else CitywideTradeRed,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
        )
        CitywideStatusLine("处理人", order.cwMap("handler").cwText("nickname").ifBlank { "-" })
        CitywideStatusLine("处理时间", order.cwText("updateTime").ifBlank { "-" })
        // The reason line appears only for status "已拒绝", and a blank reason shows "未填写".
        if (status == "已拒绝") {
            CitywideStatusLine("拒绝原因", order.cwText("reason").ifBlank { "未填写" })
        }
    }
}

/**
 * The fixed 72dp label width lines up the values across every status line.
 */
@Composable
private fun CitywideStatusLine(label: String, value: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            text = label,
            color = colorResource(id = R.color.color_969696),
            fontSize = 13.sp,
            modifier = Modifier.width(72.dp),
        )
        Text(
            text = value,
            color = colorResource(id = R.color.color_333333),
            fontSize = 13.sp,
            modifier = Modifier.weight(1f),
        )
    }
}

/**
 * Fills the available space with one centred line: "加载中..." while loading, otherwise emptyText.
 */
@Composable
fun CitywideLoadingOrEmpty(loading: Boolean, emptyText: String = "暂无评价") {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text(
            text = if (loading) "加载中..." else emptyText,
            color = colorResource(id = R.color.color_969696),
            fontSize = 14.sp,
        )
    }
}
