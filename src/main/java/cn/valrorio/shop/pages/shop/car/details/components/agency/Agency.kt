/*
 * Renders the agency block of a car details screen, which shows where a listed car came from and
 * what the viewer can do about it. The page entry turns a raw parameter map into bill, car and
 * shop data once per map and hands them to Agency. Agency decides access, then picks a header
 * action, a shop-style or book-style contact block, an optional price pair and, for one source
 * type, remarks. Clicks go to private handlers that either place calls and show toasts or modals
 * through Uni, or build route maps for the navigate callback. One remembered list state links the
 * WeChat button to the image preview dialog: setting it opens the dialog and dismissing it clears
 * it.
 */
package cn.valrorio.shop.pages.shop.car.details.components.agency

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import cn.valrorio.shop.R
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import cn.valrorio.common.components.ImagePreviewDialog
import cn.valrorio.common.services.getUserService
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.ui.layout.ContentScale
import cn.valrorio.common.components.Icon
import cn.valrorio.shop.utils.safeAsyncImageModel
import coil.compose.AsyncImage
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.graphics.Color
import androidx.compose.foundation.layout.heightIn

/**
 * 代理页面：由参数 Map 构建页面参数，并在背景色容器中展示代理内容。
 */
@Composable
fun ShopCarDetailsComponentsAgencyPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> },
) {
    // Keyed on params, so the map is converted again only when a different map instance arrives,
    // not on every recomposition.
    val pageParams = remember(params) { params.toAgencyPageParams() }
    // The full-size grey box is the page background, and the agency card sits at its top-left.
    Box(
        modifier =
            Modifier
                .fillMaxSize()
                .background(colorResource(R.color.color_F0F0F0)),
        contentAlignment = Alignment.TopStart,
    ) {
        // Agency passes a nullable map, while the page's callback takes a non-null one, so null is
        // replaced with an empty map here.
        Agency(
            bill = pageParams.bill,
            car = pageParams.car,
            shop = pageParams.shop,
            isMarket = pageParams.isMarket,
            onNavigate = { route, map -> onNavigate(route, map ?: emptyMap()) },
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

/**
 * Agency takes the viewer's user id from the user service on each composition. It shows the full
 * card only to the bill's own source person, to a store admin, or when isMarket is set. Everyone
 * else gets a blank 15dp strip instead.
 */
@Composable
fun Agency(
    bill: AgencyBill,
    car: AgencyCar,
    shop: AgencyShop,
    isMarket: Boolean,
    onNavigate: (String, Map<String, Any>?) -> Unit,
    modifier: Modifier = Modifier
) {
    val userId = getUserService().user.userId
    // Holds the image URLs for the preview dialog at the bottom of this function. It has no
    // remember keys, so it survives recomposition, and an empty list means the dialog is closed.
    val wxList = remember { mutableStateOf<List<String>>(emptyList()) }
    val isSameUser = bill.fromPerson.userId == userId
    // Admin is recognised by either of the two role strings and by nothing else.
    val isAdmin = shop.storeRole == "管理员" || shop.storeRole == "管理者"
    // All three checks must fail to hide the card. For example, a non-owner who is not an admin
    // still sees it when isMarket is true.
    if (!isSameUser && !isAdmin && !isMarket) {
        // Users without access only get a spacer
        Column(
            modifier = modifier
                .fillMaxWidth()
                .height(15.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Empty content
        }
        // The early return skips the card and also the preview dialog, so a viewer without access
        // can never open it.
        return
    }
    // Only the source-type label in the title is renamed. For example, type "车商内网" gives the title
    // "车辆来源于以下同行内网", and an unlisted type is shown unchanged.
    val fromName = when {
        bill.from.type == "车商内网" -> "同行内网"
        bill.from.type == "微店" -> "店铺"
        else -> bill.from.type
    }
    // These same two source types are the ones renamed above. This flag picks the header action
    // and also chooses the shop-style block over the book-style block.
    val isShopFrom = bill.from.type == "微店" || bill.from.type == "车商内网"
    val showPrice = shouldShowPrice(bill, car)
    // The first vertical padding lies outside the clip and background, so it acts as an outer
    // margin. The second padding is the inner spacing of the white rounded card.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = 10.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(colorResource(R.color.color_FFFFFF))
            .padding(start = 15.dp, end = 15.dp, top = 20.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The header shows at most one action. The store link has priority, so "修改车辆" can appear
        // only for non-shop sources in a shop whose market flag is false.
        AgencyHeader(
            title = "车辆来源于以下${fromName}",
            showWrite = isShopFrom,
            showModify = !shop.market,
            onStore = { storeAction(bill, onNavigate) },
            onModify = { modifyCarClick(bill, car, onNavigate) }
        )
        // The shop block offers both WeChat and phone, while the book block offers only a phone
        // button.
        if (isShopFrom) {
            AgencyShopInfo(
                modifier = Modifier.padding(top = 15.dp),
                data = bill.from,
                onWxClick = { onWxClick(bill, wxList) },
                onPhoneClick = { firstPhoneAction(bill) }
            )
        } else {
            AgencyBookInfo(
                modifier = Modifier.padding(top = 15.dp),
                data = bill.from,
                function = { secondPhoneAction(bill) }
            )
        }
        // The first value is always the sale price. The second is the colleague price for "车商内网"
        // and the floor price for every other type. Both get the "万元" suffix after
        // normalizePriceText.
        if (showPrice) {
            AgencyPriceSection(
                modifier = Modifier.padding(top = 15.dp, bottom = 15.dp),
                firstPrice = "${normalizePriceText(bill.from.salePrice)}万元",
                secondPrice = "${normalizePriceText(if (bill.from.type == "车商内网") car.colleaguePrice else bill.from.floorPrice)}万元"
            )
        }
        // Remarks appear only for the "微店" type. A remark that is empty or only whitespace is
        // shown as "无", so the box is never blank.
        if (bill.from.type == "微店") {
            val remark = bill.from.agencyRemarks.trim().ifBlank { "无" }
            AgencyRemarks(
                remarks = remark,
                onRecordsClick = { priceRecordsAction(bill, onNavigate) },
                modifier = Modifier.fillMaxWidth()
            )
        }
    }
    // The dialog always opens at the first URL. Its dismiss callback empties the state, which
    // removes the dialog on the next recomposition.
    if (wxList.value.isNotEmpty()) {
        ImagePreviewDialog(urls = wxList.value, initialIndex = 0, onDismiss = { wxList.value = emptyList() })
    }
}

private fun agencyList(state: MutableState<List<String>>): List<String> = state.value

/**
 * The number is trimmed before use. A blank result shows a toast instead of a call, so callers
 * need no check of their own.
 */
private fun makePhoneCall(phone: String) {
    val number = phone.trim()
    if (number.isBlank()) {
        Uni.showToast("无法拨打")
        return
    }
    Uni.makePhoneCall(number)
}

/**
 * A blank WeChat value opens a modal that offers a phone call instead, and the call goes through
 * only on confirm. Otherwise the trimmed value becomes a one-item list, which opens the preview
 * dialog with that value as its image URL.
 */
private fun onWxClick(bill: AgencyBill, state: MutableState<List<String>>) {
    val wx = bill.from.wx.trim()
    if (wx.isBlank()) {
        Uni.showModal(
            content = "对方暂未添加微信，请电话咨询。",
            cancelText = "取消",
            confirmText = "电话咨询"
        ) {
            if (it.confirm) {
                // When the phone is also blank, makePhoneCall still ends in its own toast.
                makePhoneCall(bill.from.phone)
            }
        }
        return
    }
    state.value = listOf(wx)
}

/**
 * Navigates to the stores page in search mode for the given store id.
 */
private fun onStoreClick(
    bill: AgencyBill,
    navigate: (String, Map<String, Any>) -> Unit,
    storeId: Long
) {
    // The owner is the shop user id when positive, else the source's user id. For example,
    // fromShopUserId 0 and userId 42 give storeOwner 42.
    val storeOwner = if (bill.from.fromShopUserId > 0L) bill.from.fromShopUserId else bill.from.userId
    navigate(
        "pages/shop/stores/stores/stores",
        mapOf(
            "type" to "搜索",
            "storeId" to storeId,
            "storeOwner" to storeOwner
        )
    )
}

/**
 * Builds the route to the price records page with the caller's type and sbId, and applies no
 * checks to either value.
 */
private fun onPriceRecordsClick(
    navigate: (String, Map<String, Any>) -> Unit,
    type: Int,
    sbId: Long
) {
    navigate(
        "pages/shop/car/records/records",
        mapOf(
            "type" to type,
            "sbId" to sbId
        )
    )
}

/**
 * Builds the route for the car edit page. Each id comes from the bill when positive and from the
 * car otherwise.
 */
private fun modifyCarClick(
    bill: AgencyBill,
    car: AgencyCar,
    navigate: (String, Map<String, Any>) -> Unit
) {
    // Ids from the bill win when positive; otherwise the car's ids are used.
    val billId = bill.billId.takeIf { it > 0L } ?: car.billId
    if (billId <= 0L) {
        Uni.showToast("车辆参数错误")
        return
    }

    val bookId = bill.bookId.takeIf { it > 0L } ?: car.bookId
    val sbId = bill.sbId.takeIf { it > 0L } ?: car.sbId
    val storeId = bill.storeId.takeIf { it > 0L } ?: car.storeId

    // billId goes in under both "billId" and "id". The bill map gets the resolved ids, so it
    // carries the same ids as the route.
    val route = mutableMapOf<String, Any>(
        "title" to "修改车辆",
        "billId" to billId,
        "id" to billId,
        "bill" to bill.toRouteMap(
            billId = billId,
            sbId = sbId,
            bookId = bookId,
            storeId = storeId
        ),
        "goHome" to false
    )
    // The optional ids are added only when positive, so the target page never receives a zero or
    // negative bookId, sbId or storeId.
    if (bookId > 0L) route["bookId"] = bookId
    if (sbId > 0L) route["sbId"] = sbId
    if (storeId > 0L) route["storeId"] = storeId

    // The refresh event fires before navigation. It fires on every valid edit tap, even if the
    // edit page is then left without saving.
    EventUtil.fire("details-refreshCar", mapOf("refresh" to true))
    navigate("pages/book/car/create/create", route)
}

/**
 * Uses the store id of the bill's source, not bill.storeId.
 */
private fun storeAction(bill: AgencyBill, navigate: (String, Map<String, Any>) -> Unit) {
    onStoreClick(bill, navigate, bill.from.storeId)
}

/**
 * This handler, like secondPhoneAction, dials the source phone through makePhoneCall.
 */
private fun firstPhoneAction(bill: AgencyBill) {
    makePhoneCall(bill.from.phone)
}

private fun secondPhoneAction(bill: AgencyBill) {
    makePhoneCall(bill.from.phone)
}

/**
 * Opens the records page with type fixed at 1 and the source's sbId.
 */
private fun priceRecordsAction(bill: AgencyBill, navigate: (String, Map<String, Any>) -> Unit) {
    onPriceRecordsClick(navigate, 1, bill.from.sbId)
}

private fun clearAgencyList(state: MutableState<List<String>>) {
    state.value = emptyList()
}

/**
 * The header has a title on the left and an optional action on the right, with SpaceBetween
 * pushing them apart. Because the 7dp padding sits inside the 25dp image size, the arrow draws at
 * 18dp. The title stays on one line and ends in an ellipsis.
 */
@Composable
private fun AgencyHeader(
    title: String,
    showWrite: Boolean,
    showModify: Boolean,
    onStore: () -> Unit,
    onModify: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(30.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Image(
                painter = painterResource(id = R.drawable.title_arr),
                contentDescription = null,
                modifier = Modifier
                    .size(25.dp)
                    .padding(end = 7.dp)
            )
            Text(
                text = title,
                color = colorResource(id = R.color.color_000000),
                fontSize = 17.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                fontWeight = FontWeight.Bold
            )
        }
        if (showWrite) {
            AgencyActionText("进店逛逛", onStore)
        } else if (showModify) {
            AgencyActionText("修改车辆", onModify)
        }
    }
}

/**
 * The whole 30dp row is the tap target, covering both the text and the trailing icon.
 */
@Composable
private fun AgencyActionText(text: String, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .height(30.dp)
            .clickable(onClick = onClick),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = text,
            color = colorResource(R.color.color_000000),
            fontSize = 16.sp
        )
        Icon(
            symbol = "\uEAC3",
            iconSize=13f,
            iconColor = colorResource(R.color.color_A9A9A9),
            modifier = Modifier.padding(start = 5.dp),
        )
    }
}

/**
 * Shows the source store's portrait, name and nickname, with the WeChat and phone buttons to the
 * right. The text column takes weight(1f), so it fills the width left after the 47.5dp portrait.
 */
@Composable
private fun AgencyShopInfo(
    data: AgencyFromData,
    onWxClick: () -> Unit,
    onPhoneClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // The portrait is clipped and bordered with the same 5dp rounded shape, so the border
        // follows the corners. Loading, error and missing all show the same default portrait.
        AsyncImage(
            // A blank portrait URL yields no model, so the fallback image is shown
            model = safeAsyncImageModel(
                data = data.storePortrait.trim().takeIf { it.isNotBlank() },
                maxWidth = 256,
                maxHeight = 256
            ),
            contentDescription = null,
            modifier = Modifier
                .size(47.5.dp)
                .clip(RoundedCornerShape(5.dp))
                .border(2.dp, colorResource(R.color.color_F0F0F0), RoundedCornerShape(5.dp)),
            placeholder = painterResource(R.drawable.portrait),
            error = painterResource(R.drawable.portrait),
            fallback = painterResource(R.drawable.portrait),
            contentScale = ContentScale.Crop
        )

        Column(
            modifier = Modifier.weight(1f)
                .padding(start = 10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {

            Text(
                text = data.storeName,
                color = colorResource(R.color.color_000000),
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 22.5.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            Row(
                modifier = Modifier
                    .padding(top = 3.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = data.nickname,
                    modifier = Modifier.padding(end=7.5.dp),
                    color = colorResource(R.color.color_000000),
                    fontSize = 14.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                CallImageButton(
                    resId = R.drawable.call_wx,
                    onClick = onWxClick,
                    modifier = Modifier.padding(end = 7.5.dp)
                )
                CallImageButton(
                    resId = R.drawable.call_phone_orange,
                    onClick = onPhoneClick
                )
            }
        }
    }
}

/**
 * Shows the source book's name, then the contact's portrait, nickname and phone with one call
 * button. Both rows start 14dp in, which keeps the book icon and the portrait aligned on the left.
 */
@Composable
private fun AgencyBookInfo(
    data: AgencyFromData,
    function: () -> Unit,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    start = 14.dp
                ),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The 42dp box minus its 10dp end padding leaves 32dp, which is exactly the image
            // width. With CenterEnd, the icon ends 10dp before the name.
            Box(
                modifier = Modifier
                    .width(42.dp)
                    .height(20.dp)
                    .padding(
                        end = 10.dp
                    ),
                contentAlignment = Alignment.CenterEnd,
            ) {
                Image(
                    painter = painterResource(id = R.drawable.book),
                    modifier = Modifier
                        .width(32.dp)
                        .height(20.dp),
                    contentDescription = null,
                    contentScale = ContentScale.Fit,
                )
            }
            // The name can use 76% of the width that is left after the icon box. Longer names get
            // an ellipsis.
            Text(
                modifier = Modifier.fillMaxWidth(0.76f),
                text = data.bookName,
                fontSize = 20.sp,
                color = colorResource(id = R.color.color_000000),
                fontWeight = FontWeight.Bold,
                lineHeight = 28.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    start = 14.dp,
                    top = 12.dp
                ),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // The URL is trimmed once and reused, so a URL that is only whitespace counts as
            // blank.
            val processedPortraitUrl = data.portraitUrl.trim()

            AsyncImage(
                // A blank URL is passed as null so the portrait fallback is shown
                model = safeAsyncImageModel(
                    if (processedPortraitUrl.isBlank()) null else processedPortraitUrl,
                    maxWidth = 256,
                    maxHeight = 256
                ),
                modifier = Modifier
                    .size(42.dp)
                    .clip(shape = CircleShape),
                placeholder = painterResource(id = R.drawable.portrait),
                error = painterResource(id = R.drawable.portrait),
                fallback = painterResource(id = R.drawable.portrait),
                contentDescription = null,
                contentScale = ContentScale.Crop,
            )
            // Taking weight(1f), the column fills what is left after the 42dp portrait and its
            // 10dp gap.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(
                        start = 10.dp
                    ),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = data.nickname,
                    fontSize = 14.sp,
                    color = colorResource(id = R.color.color_000000),
                    lineHeight = 18.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Row(
                    modifier = Modifier.height(
                        height = 27.5.dp
                    ),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        modifier = Modifier.padding(
                            end = 7.5.dp
                        ),
                        text = data.phone,
                        fontSize = 14.sp,
                        color = colorResource(id = R.color.color_000000),
                        lineHeight = 18.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    CallImageButton(
                        R.drawable.call_phone_orange,
                        function
                    )
                }
            }
        }
    }
}

/**
 * Makes an image act as a button. FillBounds stretches any drawable to exactly 55dp by 27.5dp, and
 * the whole area is clickable.
 */
@Composable
private fun CallImageButton(
    resId: Int,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    Image(
        painter = painterResource(resId),
        null,
        modifier = modifier
            .width(55.dp)
            .height(27.5.dp)
            .clickable(onClick = onClick),
        contentScale = ContentScale.FillBounds
    )
}

/**
 * Two price cards of equal weight split the row evenly around a fixed 15dp gap. The second card's
 * value is drawn in a fixed colour, not a colour resource.
 */
@Composable
private fun AgencyPriceSection(
    firstPrice: String,
    secondPrice: String,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        AgencyPriceCard(
            price = firstPrice,
            label = "TA的店铺标价",
            icon = R.drawable.price2,
            valueColor = colorResource(R.color.color_000000),
            modifier = Modifier.weight(1f)
        )
        Spacer(modifier = Modifier.width(15.dp))
        AgencyPriceCard(
            price = secondPrice,
            label = "店铺销售底价",
            icon = R.drawable.price1,
            valueColor = Color(0xFF279F45),
            modifier = Modifier.weight(1f)
        )
    }
}

@Composable
private fun AgencyPriceCard(
    price: String,
    label: String,
    icon: Int,
    valueColor: Color,
    modifier: Modifier = Modifier
) {
    // The clip comes before the background, so the grey fill gets the 12.5dp rounded corners. The
    // value and label column, followed by the icon, is centred in the 75dp-high card.
    Row(
        modifier = modifier
            .height(75.dp)
            .clip(RoundedCornerShape(12.5.dp))
            .background(colorResource(R.color.color_F0F0F0)),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(
            modifier = Modifier,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Long prices are cut to one line with an ellipsis, while the label below has no line
            // limit.
            Text(
                text = price,
                color = valueColor,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Text(
                text = label,
                modifier = Modifier.padding(top = 1.dp),
                color = colorResource(R.color.color_A9A9A9),
                fontSize = 11.sp
            )
        }
        Image(
            painter = painterResource(icon),
            null,
            modifier = Modifier
                .padding(start = 8.dp)
                .size(30.dp)
        )
    }
}

/**
 * Shows a header row with the title on the left and a records link on the right, above a white box
 * holding the remark text. The whole records link row is the tap target.
 */
@Composable
private fun AgencyRemarks(remarks : String, onRecordsClick : () -> Unit , modifier : Modifier = Modifier) {
    Column(modifier = modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Image(painter = painterResource(R.drawable.remarks_icon) , contentDescription = null, modifier = Modifier.size(16.dp))
                Text(text = "车辆来源人留言", modifier = Modifier.padding(start = 7.5.dp), color = colorResource(R.color.color_000000), fontSize = 14.sp, fontWeight = FontWeight.Bold)
            }
            Row(modifier = Modifier.height(30.dp).clickable(onClick = onRecordsClick), verticalAlignment = Alignment.CenterVertically) {
                Text(text = "查看价格变动记录", color = colorResource(R.color.color_A9A9A9), fontSize = 13.sp)
                Icon("\ueac3", 13f, colorResource(R.color.color_A9A9A9), modifier = Modifier.padding(start = 5.dp))
            }
        }
        // The first padding sits outside the rounded white fill and the last one inside it.
        // heightIn keeps the box at least 50dp tall even for a short remark such as "无".
        Row(modifier = Modifier
            .fillMaxWidth()
            .padding(top = 5.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(colorResource(R.color.color_FFFFFF))
            .heightIn(min = 50.dp)
            .padding(7.5.dp), verticalAlignment = Alignment.Top) {
            // The remark text has no line limit, so long remarks make the box grow downward.
            Text(text = remarks, color = colorResource(R.color.color_000000), fontSize =13.sp, lineHeight = 17.sp)
        }
    }

}
