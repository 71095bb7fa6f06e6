/*
 * Holds the Compose state for a shop home page: the loaded shop, counts and score, refresh and
 * scroll signals, and the car list states. Every var except two is snapshot-backed, so composables
 * that read it recompose when it changes. bindShop clears shop-specific data only when the shop id
 * actually changes, and resetForUser returns nearly every field to its start value when the user
 * changes.
 */
package cn.valrorio.shop.pages.home

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import cn.valrorio.common.models.Shop
import cn.valrorio.common.services.ShopCorpInfo
import cn.valrorio.common.services.getUserService
import cn.valrorio.shop.pages.home.components.ShopBoardState
import cn.valrorio.shop.pages.home.components.ShopCarsState
import cn.valrorio.shop.pages.home.components.ShopPostersState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

/** 门店主页的状态：门店数据、刷新信号、滚动位置与各车辆列表状态。 */
class ShopPageState(
  initialUserId: Long = getUserService().getRuntimeUserId(),
  initialShopId: Long = 0L,
  initialShop: Shop? = null
) {
  var boundUserId by mutableLongStateOf(initialUserId)
  var initialized by mutableStateOf(false)
  // 初始门店带有有效 storeId 时优先使用它
  var currentShopId by mutableLongStateOf(initialShop?.storeId?.toLong()?.takeIf { it > 0L } ?: initialShopId)
  var shop by mutableStateOf<Shop?>(initialShop)
  var curStocks by mutableStateOf<Int?>(initialShop?.stockCount)
  var curSolds by mutableStateOf<Int?>(null)
  var soldCount by mutableIntStateOf(0)
  var score by mutableDoubleStateOf(0.0)
  /**
   * It is only ever incremented, never zeroed, so each user reset produces a token value that
   * differs from all earlier ones.
   */
  var scoreLoadToken by mutableLongStateOf(0L)
  var storePortrait by mutableStateOf(initialShop?.storePortrait.orEmpty())
  var swiperIndex by mutableIntStateOf(0)
  /**
   * Like scoreLoadToken, it is bumped rather than cleared on a user reset, so observers always see
   * a new value.
   */
  var refreshVersion by mutableIntStateOf(0)
  var postersRefreshSignal by mutableLongStateOf(0L)
  /**
   * It is the only signal that resetForUser leaves as it is.
   */
  var shopSelectorPressResetSignal by mutableLongStateOf(0L)
  var tabSwitchRefreshSignal by mutableLongStateOf(0L)
  var businessScrollResetSignal by mutableLongStateOf(0L)
  var marketIntroScrollResetSignal by mutableLongStateOf(0L)
  var marketIntroScrollIndex by mutableIntStateOf(0)
  var marketIntroScrollOffset by mutableIntStateOf(0)
  var shopCarsReturnShakeSignal by mutableLongStateOf(0L)
  var pageReturnScrollValue by mutableIntStateOf(0)
  var hasPendingPageReturnScroll by mutableStateOf(false)
  var livingRefreshShopId by mutableLongStateOf(0L)
  var corpInfo by mutableStateOf<ShopCorpInfo?>(null)
  var corpInfoResolvedShopId by mutableLongStateOf(0L)
  var loading by mutableStateOf(false)
  var refreshing by mutableStateOf(false)
  var pendingReload by mutableStateOf(false)
  var handledShopRefreshToken by mutableLongStateOf(0L)
  /**
   * Neither bindShop nor resetForUser touches the scroll position.
   */
  val pageScrollState: ScrollState = ScrollState(0)
  val boardState = ShopBoardState()
  val postersState = ShopPostersState()
  val stockCarsState = ShopCarsState()
  val soldCarsState = ShopCarsState()
  val marketStockCarsState = ShopCarsState()
  /**
   * This is a plain field, so changing it does not trigger recomposition.
   */
  var entryRemoteRefreshing: Boolean = false

  /**
   * Calling it with the current id does nothing; otherwise it clears the shop, counts, car lists
   * and corp info but keeps score, portrait and the signals.
   */
  fun bindShop(shopId: Long) {
    if (currentShopId != shopId) {
      currentShopId = shopId
      shop = null
      curStocks = null
      curSolds = null
      soldCount = 0
      stockCarsState.reset()
      soldCarsState.reset()
      marketStockCarsState.reset()
      corpInfo = null
      corpInfoResolvedShopId = 0L
    }
  }

  /**
   * It leaves pageScrollState, boardState and postersState unchanged.
   */
  fun resetForUser(userId: Long) {
    boundUserId = userId
    initialized = false
    currentShopId = 0L
    shop = null
    curStocks = null
    curSolds = null
    soldCount = 0
    score = 0.0
    scoreLoadToken += 1L
    storePortrait = ""
    swiperIndex = 0
    refreshVersion += 1
    postersRefreshSignal = 0L
    tabSwitchRefreshSignal = 0L
    businessScrollResetSignal = 0L
    marketIntroScrollResetSignal = 0L
    marketIntroScrollIndex = 0
    marketIntroScrollOffset = 0
    shopCarsReturnShakeSignal = 0L
    pageReturnScrollValue = 0
    hasPendingPageReturnScroll = false
    livingRefreshShopId = 0L
    corpInfo = null
    corpInfoResolvedShopId = 0L
    loading = false
    refreshing = false
    pendingReload = false
    handledShopRefreshToken = 0L
    entryRemoteRefreshing = false
    corpInfoRefreshingShopId = 0L
    stockCarsState.reset()
    soldCarsState.reset()
    marketStockCarsState.reset()
  }

  /**
   * This is a plain, non-observable field and, although declared last, it is initialized at
   * construction.
   */
  var corpInfoRefreshingShopId: Long = 0L
}
