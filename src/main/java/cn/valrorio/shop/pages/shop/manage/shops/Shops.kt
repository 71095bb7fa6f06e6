/*
 * Renders a shop picker that loads the user's shops and the active store id from shopService, then
 * lists them with a check mark on the active one. A tap runs one of two flows chosen by route
 * params: switch the active store through shopService and pop back, or fire a caller-named sticky
 * event carrying the store id and go back. Reloads are driven by the "shop.data.reload" event: the
 * page subscribes to it, bumps reloadToken, and a keyed effect calls loadData again. A successful
 * switch fires that same event itself, so this page reloads as well. The navigateLocked flag
 * serializes taps so only one select flow runs at a time.
 */
package cn.valrorio.shop.pages.shop.manage.shops

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.models.Shop
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.shopService
import cn.valrorio.common.services.systemService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.shop.R
import coil.compose.AsyncImage
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private val ShopRed = Color(0xFFC40000)
/**
 * Route opened for both creating a shop and creating a market; the market case adds "market" =
 * true to the params.
 */
private const val CREATE_ROUTE = "pages/shop/manage/create/create"
private const val MANAGER_ROUTE = "pages/manager/manager"

/**
 * Route callbacks default to no-ops, and onBackDelta falls back to a single onBack, so a host that
 * ignores the step count still navigates back once.
 */
@Composable
fun ShopManageShopsPage(
  params: Map<String, Any?> = emptyMap(),
  onBack: () -> Unit = {},
  onBackDelta: (Int) -> Unit = { onBack() },
  onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
  val scope = androidx.compose.runtime.rememberCoroutineScope()
  val scrollState = rememberScrollState()

  // Parsed once here so the first composition has flags, and parsed again in the params effect
  // whenever the map changes.
  var routeParams by remember { mutableStateOf(parseShopsRouteParams(params)) }
  var shops by remember { mutableStateOf<List<Shop>>(emptyList()) }
  var currentShopId by remember { mutableStateOf(0L) }
  // Row index of the active store, and 0 when the store id matches no shop.
  var shopIndex by remember { mutableIntStateOf(0) }
  // Set on tap and cleared 200 ms after the tap flow ends, so repeated taps in that window are
  // dropped.
  var navigateLocked by remember { mutableStateOf(false) }
  // Starts at 0 so the reload effect does nothing on first composition; the params effect does the
  // initial load.
  var reloadToken by remember { mutableIntStateOf(0) }

  suspend fun loadData() {
    val list = shopService.getShopList()
    val storeId = shopService.getStoreId()
    shops = list
    currentShopId = storeId
    // Example: a list whose ids are 3, 7, 9 with storeId 7 gives index 1; storeId 5 gives -1,
    // which falls back to 0, so the first row shows as selected.
    shopIndex = list.indexOfFirst { it.storeId.toLong() == storeId }.takeIf { it >= 0 } ?: 0
  }

  fun notifyMinishopDataChanged() {
    // Sticky broadcast to other listeners of the reload event; the millisecond token makes each
    // payload differ from the last.
    EventUtil.fireSticky(
      "shop.data.reload",
      mapOf(
        "refresh" to true,
        "source" to "manage-shops",
        "storeId" to currentShopId,
        "token" to System.currentTimeMillis()
      )
    )
  }

  // When the route is not in selected mode, the active store is switched, the local selection
  // updated and the page popped 1 level, or 2 when onlyLook is set. Otherwise, the caller's event,
  // if named, gets the store id and the page pops once.
  fun onSelectStoreClick(shop: Shop) {
    if (navigateLocked) return
    navigateLocked = true
    scope.launch {
      try {
      val storeId = shop.storeId
      if (!routeParams.isSelected) {
        val ok = shopService.selectShop(storeId.toLong())
        // On failure the flow returns before any local state changes, so the old check mark stays.
        if (!ok) {
          Uni.showFailToast("切换店铺失败")
          return@launch
        }
        currentShopId = storeId.toLong()
        shopIndex = shops.indexOfFirst { it.storeId == storeId }.takeIf { it >= 0 } ?: 0
        notifyMinishopDataChanged()
        systemService.reportBehaviorLog("选择", "店铺：${shop.storeName}")
        onBackDelta(if (routeParams.onlyLook) 2 else 1)
        return@launch
      }

      if (routeParams.event.isNotBlank()) {
        EventUtil.fireSticky(routeParams.event, mapOf("storeId" to storeId))
      }
      onBack()
      } finally {
        delay(200)
        navigateLocked = false
      }
    }
  }

  fun onCreateStoreClick() {
    // The confirm button opens shop creation and any other result opens market creation, since the
    // else branch covers everything that is not confirm.
    Uni.showModal(
      title = "提示",
      content = "请选择新建类型",
      cancelText = "新建市场",
      confirmText = "新建店铺"
    ) { result ->
      if (result.confirm) {
        onNavigate(CREATE_ROUTE, emptyMap())
      } else {
        onNavigate(CREATE_ROUTE, mapOf("market" to true))
      }
    }
  }

  // Keyed on params, so new route arguments re-parse the flags, reload the list and log another
  // view.
  LaunchedEffect(params) {
    routeParams = parseShopsRouteParams(params)
    loadData()
    systemService.reportBehaviorLog("查看", "选择店铺")
  }

  LaunchedEffect(reloadToken) {
    if (reloadToken > 0) {
      loadData()
    }
  }

  // The subscription lives exactly as long as this composition and is removed on dispose, so a
  // closed page no longer bumps the token.
  DisposableEffect(Unit) {
    val subscription = EventUtil.on("shop.data.reload") {
      reloadToken += 1
    }
    onDispose { EventUtil.off(subscription) }
  }

  val colorF0 = colorResource(id = R.color.color_F0F0F0)
  val colorFF = colorResource(id = R.color.color_FFFFFF)
  val colorDC = colorResource(id = R.color.color_DCDCDC)
  val color00 = colorResource(id = R.color.color_000000)
  val color33 = colorResource(id = R.color.color_333333)
  val colorA9 = colorResource(id = R.color.color_A9A9A9)
  // The create bar appears only in plain manage mode, hidden when either selected or onlyLook is
  // set.
  val showBottom = !(routeParams.isSelected || routeParams.onlyLook)

  Column(
    modifier = Modifier
      .fillMaxSize()
      .background(colorF0),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start
  ) {
    // The right action shows and responds only with toManage; otherwise its text is empty and the
    // click does nothing.
    NavBar(
      title = "选择店铺",
      rightText = if (routeParams.toManage) "管理店铺" else "",
      rightTextColor = color33,
      rightTextFontSize = 16,
      onBackClick = onBack,
      onRightClick = {
        if (routeParams.toManage) {
          onNavigate(MANAGER_ROUTE, mapOf("index" to 1))
        }
      }
    )

    Box(modifier = Modifier.weight(1f).fillMaxWidth().background(colorF0)) {
      Column(
        modifier = Modifier.fillMaxSize().verticalScroll(scrollState).padding(bottom = if (showBottom) 110.dp else 24.dp)
      ) {
        Row(
          modifier = Modifier.fillMaxWidth().height(25.dp).background(colorF0),
          horizontalArrangement = Arrangement.Start,
          verticalAlignment = Alignment.CenterVertically
        ) {
          Spacer(Modifier.weight(1f))
          Text(
            text = "已管理店铺总人数${getManagerCount(shops)}人",
            color = if (userService.user.vip.status == "已开通") ShopRed else colorA9,
            fontSize = displayService.getFontSize(12f).sp
          )
          Spacer(Modifier.weight(1f))
        }

        shops.forEachIndexed { index, shop ->
          val selected = index == shopIndex || shop.storeId.toLong() == currentShopId
          val isLast = index == shops.lastIndex

          ShopItem(
            shop = shop,
            selected = selected,
            isLast = isLast,
            cardBg = colorFF,
            borderColor = colorDC,
            titleColor = color00,
            subColor = colorA9,
            onClick = { onSelectStoreClick(shop) }
          )
        }
      }

      if (showBottom) {
        CreateStoreBar(
          modifier = Modifier.align(Alignment.BottomCenter),
          cardBg = colorFF,
          borderColor = colorDC
        ) { onCreateStoreClick() }
      }
    }
  }
}

/**
 * Draws one 60 dp row: avatar with an optional market tag, name, role badge, contact count and
 * stock line, then a check or a spacer.
 */
@Composable
private fun ShopItem(
  shop: Shop,
  selected: Boolean,
  isLast: Boolean,
  cardBg: androidx.compose.ui.graphics.Color,
  borderColor: androidx.compose.ui.graphics.Color,
  titleColor: androidx.compose.ui.graphics.Color,
  subColor: androidx.compose.ui.graphics.Color,
  onClick: () -> Unit
) {
  Column(modifier = Modifier.fillMaxWidth().background(cardBg)) {
    Row(
      modifier = Modifier
        .fillMaxWidth()
        .height(60.dp)
        .background(cardBg)
        .clickableWithoutRipple(onClick),
      horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.CenterVertically
    ) {
      Box(modifier = Modifier.padding(start = 20.dp).size(39.dp).clip(RoundedCornerShape(5.dp)).border(0.5.dp, borderColor, RoundedCornerShape(5.dp)).background(borderColor)) {
        // The bundled portrait drawable shows while loading and when the image fails to load.
        AsyncImage(
          model = shop.storePortrait,
          contentDescription = null,
          modifier = Modifier.fillMaxSize(),
          placeholder = painterResource(id = R.drawable.portrait),
          error = painterResource(id = R.drawable.portrait),
          contentScale = ContentScale.Crop
        )
        if (shop.market) {
          Image(painter = painterResource(id = R.drawable.tag_market), contentDescription = null, modifier = Modifier.padding(start = 1.dp, top = 1.dp).size(20.dp))
        }
      }

      Column(modifier = Modifier.padding(start = 11.dp).weight(1f).height(55.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Spacer(Modifier.weight(1f))
        Text(text = shop.storeName, color = titleColor, fontSize = displayService.getFontSize(16f).sp, fontWeight = FontWeight.Bold, overflow = TextOverflow.Ellipsis, maxLines = 1)
        Row(modifier = Modifier.padding(top = 2.5.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
          Image(
            painter = painterResource(id = roleImageRes(shop)),
            contentDescription = null,
            modifier = Modifier.width(54.dp).height(12.dp),
            contentScale = ContentScale.FillBounds
          )

          Box(
            modifier = Modifier
              .padding(start = 10.dp)
              .height(18.dp)
              .border(1.5.dp, ShopRed, RoundedCornerShape(4.dp))
              .padding(horizontal = 3.dp),
            contentAlignment = Alignment.Center
          ) {
            Text(
              text = "${shop.contactCount}人",
              color = ShopRed,
              fontSize = displayService.getFontSize(11f).sp,
              lineHeight = displayService.getFontSize(11f).sp
            )
          }

          Text(text = stockText(shop), color = subColor, fontSize = displayService.getFontSize(12f).sp, modifier = Modifier.padding(start = 10.dp), overflow = TextOverflow.Ellipsis, maxLines = 1)
        }
        Spacer(Modifier.weight(1f))
      }

      if (selected) {
        Image(
          painter = painterResource(id = R.drawable.check),
          contentDescription = null,
          modifier = Modifier.padding(start = 8.dp, end = 15.dp).size(20.dp)
        )
      } else {
        // Holds space on the right so row content ends near where it ends on the checked row.
        Spacer(Modifier.width(35.dp))
      }
    }

    if (!isLast) {
      // Starts at 59 dp, the 20 dp avatar indent plus the 39 dp avatar width, so the divider
      // begins at the avatar's right edge.
      Box(modifier = Modifier.padding(start = 59.dp).fillMaxWidth(0.8427f).height(0.5.dp).background(borderColor))
    }
  }
}

@Composable
private fun CreateStoreBar(
  modifier: Modifier = Modifier,
  cardBg: androidx.compose.ui.graphics.Color,
  borderColor: androidx.compose.ui.graphics.Color,
  onClick: () -> Unit
) {
  // Navigation bar padding keeps the red button above the system gesture area.
  Column(
    modifier = modifier
      .fillMaxWidth()
      .background(cardBg)
      .border(0.5.dp, borderColor)
      .navigationBarsPadding(),
    horizontalAlignment = Alignment.CenterHorizontally
  ) {
    Box(modifier = Modifier.fillMaxWidth().height(54.dp), contentAlignment = Alignment.Center) {
      Row(
        modifier = Modifier
          .fillMaxWidth(0.92f)
          .height(42.dp)
          .clip(RoundedCornerShape(42.dp))
          .background(ShopRed)
          .clickableWithoutRipple(onClick),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
      ) {
        Spacer(Modifier.weight(1f))
        Image(painter = painterResource(id = R.drawable.add_member), contentDescription = null, modifier = Modifier.padding(end = 7.5.dp).size(17.5.dp))
        Text(
          text = "新建店铺/市场",
          color = androidx.compose.ui.graphics.Color.White,
          fontSize = displayService.getFontSize(17f).sp,
          fontWeight = FontWeight.Bold
        )
        Spacer(Modifier.weight(1f))
      }
    }
  }
}

private fun Modifier.clickableWithoutRipple(onClick: () -> Unit): Modifier {
  return this.clickable(onClick = onClick)
}

/**
 * Query keys map to flags: "selected" sets isSelected and the lowercase "onlylook" sets onlyLook;
 * missing keys give false or empty.
 */
private fun parseShopsRouteParams(params: Map<String, Any?>): ShopsRouteParams {
  return ShopsRouteParams(
    asRouteBoolean(params["toManage"]),
    asRouteBoolean(params["selected"]),
    asRouteBoolean(params["onlylook"]),
    asRouteString(params["event"])
  )
}

/**
 * Counts the user once, then adds each admin shop's contacts minus one, never below zero. Example:
 * admin shops with 5 and 0 contacts plus a member shop with 10 give 1 + 4 + 0 = 5.
 */
private fun getManagerCount(shops: List<Shop>): Int {
  return 1 + shops.filter { it.storeRole == "管理员" }.sumOf { (it.contactCount - 1).coerceAtLeast(0) }
}

/**
 * Chooses the role badge from the role string and the market flags: root for the admin role,
 * manager for the manager role, else a member badge, or the shop-in-market badge for a market with
 * marketShop set.
 */
private fun roleImageRes(shop: Shop): Int {
  if (shop.storeRole == "管理员") {
    return if (shop.market) R.drawable.market_root else R.drawable.shop_root
  }
  if (shop.storeRole == "管理者") {
    return if (shop.market) R.drawable.market_manager else R.drawable.shop_manager
  }
  return if (shop.market) {
    if (shop.marketShop) R.drawable.market_shop else R.drawable.market_member
  } else {
    R.drawable.shop_member
  }
}

/**
 * Example: a market with 3 entries in markets and stockCount 12 gives "3家在售12辆"; a plain shop
 * gives "在售12辆".
 */
private fun stockText(shop: Shop): String {
  val marketText = if (shop.market) "${shop.markets.size}家" else ""
  return "${marketText}在售${shop.stockCount}辆"
}

/**
 * Numbers are truncated first, so 1.9 counts as true; strings must be exactly "true" or "1", so
 * "TRUE" is false.
 */
private fun asRouteBoolean(value: Any?): Boolean {
  return when (value) {
    is Boolean -> value
    is Number -> value.toInt() == 1
    is String -> value == "true" || value == "1"
    else -> false
  }
}

/**
 * Null becomes an empty string, so a blank event name skips the sticky fire in the select flow.
 */
private fun asRouteString(value: Any?): String {
  return when (value) {
    is String -> value
    null -> ""
    else -> value.toString()
  }
}
