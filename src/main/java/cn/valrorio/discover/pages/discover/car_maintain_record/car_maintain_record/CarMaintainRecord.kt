/*
 * Builds the Compose screen for querying a car's maintenance record: the user uploads a driving
 * licence image, checks the VIN on a custom keyboard, fills in plate and owner fields, accepts the
 * agreement and starts a query paid by package uses or by price. Page state lives in MutableState
 * holders remembered against a navigation memory key, so a MaintainRecordReturnSnapshot found in
 * PageReturnStateStore under that key can seed every field. reloadData fills board text, pay
 * items, price, package, record status and VIP flag from HTTP calls, both when the route params
 * arrive and on every resume. A valid query tap runs checkDuplicateBeforeQuery, optionally
 * confirmDuplicateAndContinue, then checkBeforeExecuteQuery, which either requests payment or asks
 * for confirmation and executes the query; the state holders themselves are passed down that chain
 * so each step reads and writes the live page values. queryMaintainRecord posts the final request
 * with the form fields and opens the returned details.
 */
package cn.valrorio.discover.pages.discover.car_maintain_record.car_maintain_record

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import cn.valrorio.common.utils.Logger
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.PromptBlockEffect
import cn.valrorio.common.components.Vin
import cn.valrorio.common.components.VinResult
import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.common.components.rememberPromptBlockOwner
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.PageReturnStateStore
import cn.valrorio.core.services.configService
import cn.valrorio.discover.R
import kotlinx.coroutines.launch
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.services.bookService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.foundation.ScrollState
import cn.valrorio.common.utils.Uni
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.navigation.NavController
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.getDisplayService
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.Dp
import cn.valrorio.common.services.displayService
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.text.font.FontWeight
import coil.compose.AsyncImage
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.ui.text.TextStyle
import androidx.compose.foundation.layout.width
import cn.valrorio.core.services.httpManager
import cn.valrorio.common.services.carService
import cn.valrorio.common.services.shopService
import cn.valrorio.common.utils.EventUtil
import kotlinx.coroutines.delay
import org.json.JSONObject

/**
 * Route strings handed to onNavigate together with a parameter map; the receiving navigator
 * decides how a route is opened.
 */
private const val CASHIER_ROUTE = "pages/payment/cashier/cashier"
private const val RECORDS_ROUTE = "pages/discover/report_records/report_records"
private const val DETAILS_ROUTE = "pages/discover/car_maintain_record/details/details"
private const val EXAMPLE_ROUTE = "pages/discover/car_maintain_record/example/example"
private const val SETTING_ROUTE = "pages/payment/maintain-record/maintainRecord"
private const val PROTOCOL_ROUTE = "pages/common/protocol/protocol"

/**
 * Red marks warnings, invalid VINs, the agreement link and the query button; orange fills the
 * settings button.
 */
private val MaintainRecordRed = Color(0xFFC40000)
private val MaintainRecordOrange = Color(0xFFF68B00)

/**
 * Shared logger for every function below; its messages carry a "[CarMaintainRecord]" prefix that
 * names the function that failed.
 */
private val logger = Logger("CarMaintainRecord")

/**
 * 车辆保养记录页面入口，将 [params]、[onBack] 与 [onNavigate] 原样转交给 [CarMaintainRecordScreen]。
 */
@Composable
fun DiscoverCarMaintainRecordPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    // Named arguments here and positional ones in the aliases below reach the same screen, so each
    // entry behaves identically.
    CarMaintainRecordScreen(
        params = params,
        onBack = onBack,
        onNavigate = onNavigate,
    )
}

// ==================== 入口函数 ====================

@Composable
fun DiscoverCarMaintainRecordCarMaintainRecordPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    // Alias entry with the same defaults; params, onBack and onNavigate go through unchanged.
    CarMaintainRecordScreen(params, onBack, onNavigate)
}

/**
 * A further alias that forwards its three arguments by position to CarMaintainRecordScreen.
 */
@Composable
fun DiscoverCarMaintainRecordCarMaintainRecordCarMaintainRecordPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    CarMaintainRecordScreen(params, onBack, onNavigate)
}

/**
 * Shortest alias of the same entry; defaults give an empty param map and no-op callbacks.
 */
@Composable
fun CarMaintainRecordPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    CarMaintainRecordScreen(params, onBack, onNavigate)
}

/**
 * Holds all page state, wires the lifecycle and query callbacks, and lays out the board, record
 * status card, query card and notice card over a custom VIN keyboard. Most holders are remembered
 * against navigationMemoryKey, while loading, order and payment holders are remembered without a
 * key and so survive a key change.
 */
@Composable
private fun CarMaintainRecordScreen(
  params: Map<String, Any?>,
  onBack: () -> Unit,
  onNavigate: (String, Map<String, Any?>) -> Unit,
) {
  val scope = rememberCoroutineScope()
  val lifecycleOwner = LocalLifecycleOwner.current
  // The key joins a fixed prefix, the user id, the bookId param and the event param with "|"; for
  // user 7, book 12 and event "x" it is "discover-car-maintain-record|7|12|x". It is recomputed
  // only when params change.
  val navigationMemoryKey = remember(params) {
    listOf(
      "discover-car-maintain-record",
      userService.getUser().userId,
      params["bookId"].asLong(),
      params["event"].asText(),
    ).joinToString("|")
  }
  val restoredSnapshot = remember(navigationMemoryKey) {
    // A null result means nothing was stored for this key, and each holder below falls back to its
    // own default.
    PageReturnStateStore.take(navigationMemoryKey) as MaintainRecordReturnSnapshot?
  }
  // Scroll position starts from the snapshot when one exists, else from the top.
  val scrollState = rememberScrollState(restoredSnapshot?.scrollPosition ?: 0)

  // Each holder remembered with navigationMemoryKey is rebuilt when the user, book or event
  // changes, taking the snapshot value for the new key or its default.
  val recordStatusState = remember(navigationMemoryKey) {
    mutableStateOf(restoredSnapshot?.recordStatus ?: MaintainRecordStatus())
  }
  var recordStatus by recordStatusState
  val pkgState = remember(navigationMemoryKey) { mutableStateOf(restoredSnapshot?.pkg ?: MaintainRecordPkg()) }
  var pkg by pkgState
  val priceState = remember(navigationMemoryKey) { mutableFloatStateOf(restoredSnapshot?.price ?: 0f) }
  var price by priceState
  val boardState = remember(navigationMemoryKey) {
    // With no snapshot the board starts from the cached config; reloadData later rewrites it after
    // refreshing the config.
    mutableStateOf(restoredSnapshot?.board ?: configService.getConfig().maintainRecordBoard)
  }
  var board by boardState
  val drivingLicenseState = remember(navigationMemoryKey) { mutableStateOf(restoredSnapshot?.drivingLicense ?: "") }
  var drivingLicense by drivingLicenseState
  val vinState = remember(navigationMemoryKey) { mutableStateOf(restoredSnapshot?.vin ?: "") }
  var vin by vinState
  val licenseVinState = remember(navigationMemoryKey) { mutableStateOf(restoredSnapshot?.licenseVin ?: "") }
  var licenseVin by licenseVinState
  val licensePlateState = remember(navigationMemoryKey) { mutableStateOf(restoredSnapshot?.licensePlate ?: "") }
  var licensePlate by licensePlateState
  val carOwnerState = remember(navigationMemoryKey) { mutableStateOf(restoredSnapshot?.carOwner ?: "") }
  var carOwner by carOwnerState
  val carOwnerIdState = remember(navigationMemoryKey) { mutableStateOf(restoredSnapshot?.carOwnerId ?: "") }
  var carOwnerId by carOwnerIdState
  val licenseInfoState = remember(navigationMemoryKey) { mutableStateOf(restoredSnapshot?.licenseInfo ?: "") }
  var licenseInfo by licenseInfoState
  val agreeState = remember(navigationMemoryKey) { mutableStateOf(restoredSnapshot?.userIsAgree ?: false) }
  var agree by agreeState
  val rotateState = remember(navigationMemoryKey) { mutableFloatStateOf(restoredSnapshot?.rotateAngle ?: 0f) }
  var rotate by rotateState
  // Defaults to true because an empty VIN counts as valid in verifyMaintainRecordVin, so an empty
  // field is not drawn red.
  val vinVerifyState = remember(navigationMemoryKey) { mutableStateOf(restoredSnapshot?.isVinVerify ?: true) }
  var vinVerify by vinVerifyState
  val vinKeyboardVisibleState = remember(navigationMemoryKey) { mutableStateOf(restoredSnapshot?.showVinKeyboard ?: false) }
  var vinKeyboardVisible by vinKeyboardVisibleState
  val vinKeyboardCursorVisibleState = remember(navigationMemoryKey) { mutableStateOf(restoredSnapshot?.isCursor ?: false) }
  var vinKeyboardCursorVisible by vinKeyboardCursorVisibleState
  // Remembered without a key, so a running query keeps the button locked even if the memory key
  // changes; the resume observer clears it.
  val loadingState = remember { mutableStateOf(false) }
  var loading by loadingState
  val payItemsState = remember(navigationMemoryKey) {
    mutableStateOf(restoredSnapshot?.payItems ?: emptyList<MaintainRecordPayItem>())
  }
  var payItems by payItemsState
  val privilegeProjectState = remember(navigationMemoryKey) {
    mutableStateOf(restoredSnapshot?.hasVipDiscount ?: false)
  }
  var privilegeProject by privilegeProjectState
  val privilegeProjectLoadingState = remember(navigationMemoryKey) {
    mutableStateOf(restoredSnapshot?.privilegeLoaded ?: false)
  }
  var privilegeProjectLoading by privilegeProjectLoadingState
  val eventState = remember(navigationMemoryKey) {
    // Without a snapshot the event name comes from the "event" route param.
    mutableStateOf(restoredSnapshot?.eventName ?: params["event"].asText())
  }
  var event by eventState
  val vinHistoryState = remember(navigationMemoryKey) {
    mutableStateOf(restoredSnapshot?.vinHistory ?: emptyList<VinHistoryRow>())
  }
  var vinHistory by vinHistoryState

  // Trade status handed to the payment request; it starts at the pending-payment label and is not
  // restored from a snapshot.
  val orderState = remember { mutableStateOf("待付款") }
  var order by orderState
  val orderInfoState = remember { mutableStateOf(MaintainRecordOrder()) }
  var orderInfo by orderInfoState
  var orderNo by remember { mutableStateOf("") }
  var showPayDialog by remember { mutableStateOf(false) }
  // Shake counters: even values rest at 0.dp, odd values push the row 10.dp right, and the effects
  // below return each odd value to even.
  var agreeShakeTick by remember { mutableIntStateOf(0) }
  var payShakeTick by remember { mutableIntStateOf(0) }
  var isLoading by remember { mutableStateOf(false) }
  // Only written back to 0 when the screen leaves composition.
  var lastRecordRefreshAt by remember { mutableLongStateOf(0L) }
  // toBuy and paymentCallbackId are filled by the payment path further down the query chain.
  val toBuyState = remember { mutableStateOf(false) }
  val paymentCallbackIdState = remember { mutableStateOf("") }

  // Zero-argument wrapper over the page's holders; the call inside resolves to the top-level
  // reloadData because it passes eight arguments.
  fun reloadData() =
    reloadData(scope, privilegeProjectLoadingState, boardState, payItemsState, priceState, pkgState, recordStatusState, privilegeProjectState)

  // Registers a prompt block under a fixed owner key, always blocked, with the page title as the
  // reason.
  PromptBlockEffect(owner = rememberPromptBlockOwner("discover-car-maintain-record"), blocked = true, reason = "维保记录查询页面")

  // A tap that moves agreeShakeTick from 0 to 1 animates the agreement row to 10.dp over 90 ms;
  // when the effect below bumps it to 2, the row animates back to 0.dp.
  val shakeOffset by animateDpAsState(
    targetValue = if (agreeShakeTick % 2 == 0) 0.dp else 10.dp,
    animationSpec = tween(durationMillis = 90),
    label = "maintainRecordAgreeShake",
  )
  // Same mechanism for the VIN field, driven by payShakeTick, which every VIN and owner validation
  // failure increments.
  val vinShakeOffset by animateDpAsState(
    targetValue = if (payShakeTick % 2 == 0) 0.dp else 10.dp,
    animationSpec = tween(durationMillis = 90),
    label = "maintainRecordVinShake",
  )
  // Restarts on each tick change; only odd ticks wait 90 ms and step to the next even value, which
  // ends the shake cycle.
  LaunchedEffect(agreeShakeTick) {
    if (agreeShakeTick % 2 != 0) {
      delay(90)
      agreeShakeTick += 1
    }
  }
  // Mirrors the agreement effect for payShakeTick.
  LaunchedEffect(payShakeTick) {
    if (payShakeTick % 2 != 0) {
      delay(90)
      payShakeTick += 1
    }
  }

  // Runs once per params value: it seeds the form from the route unless a snapshot exists, then
  // reloads server data.
  LaunchedEffect(params) {
    // Skipping the prefill when a snapshot exists keeps the values the user edited before leaving
    // the page from being replaced by the route's original values.
    if (restoredSnapshot == null) {
      event = params["event"].asText()
      val prefillValues = applyRoutePrefill(params)
      if (prefillValues != null) {
        drivingLicense = prefillValues.drivingLicense
        vin = prefillValues.vin
        // licenseVin receives the prefilled VIN as well, the same way a licence upload sets it.
        licenseVin = prefillValues.vin
        licensePlate = prefillValues.licensePlate
        carOwner = prefillValues.carOwner
        carOwnerId = prefillValues.carOwnerId
        licenseInfo = prefillValues.licenseInfo
      }
    }
    // Runs even with a snapshot, so board, pay items, price, package, status and VIP flag are
    // refreshed from the server rather than kept from the snapshot.
    reloadData()
  }

  // Keyed on vin, so a normalizing write restarts this effect with the new value; typing " lsv 12"
  // writes "LSV12", the restarted run finds it unchanged and verifies it, and since its length is
  // not 17 vinVerify becomes false.
  LaunchedEffect(vin) {
    val normalizedVinValue = normalizeVin(vin)
    if (normalizedVinValue != vin) {
      vin = normalizedVinValue
      return@LaunchedEffect
    }
    // verifyMaintainRecordVin may call the car service on IO; when vin changes again first, the
    // restart cancels this run and its stale result is never written.
    vinVerify = verifyMaintainRecordVin(normalizedVinValue)
  }

  // Clears the refresh time and the navigation-pressed flag when the screen leaves composition.
  DisposableEffect(Unit) {
    onDispose {
      lastRecordRefreshAt = 0L
      isLoading = false
    }
  }

  // Re-registers whenever the lifecycle owner changes, and removes the old observer on dispose so
  // it does not outlive the screen.
  DisposableEffect(lifecycleOwner) {
    val observer = LifecycleEventObserver { _, lifecycleEvent ->
      if (lifecycleEvent == Lifecycle.Event.ON_RESUME) {
        // Returning from payment, details or settings pages refreshes package count, price and
        // record status; on the first resume this reload can run alongside the one started by
        // LaunchedEffect(params), since both launch into the same scope.
        reloadData()
        // Clears the query lock, re-enabling the query button after the user comes back from
        // another page.
        loading = false
      }
    }
    lifecycleOwner.lifecycle.addObserver(observer)
    onDispose {
      lifecycleOwner.lifecycle.removeObserver(observer)
    }
  }

  // The outer Box lets the Vin keyboard draw over the scrolling column.
  Box(
    modifier = Modifier
      .fillMaxSize()
      .customKeyboardPan()
      .background(colorResource(R.color.color_F0F0F0)),
  ) {
    Column(
      modifier = Modifier
        .fillMaxSize()
        .background(colorResource(R.color.color_F0F0F0)),
    ) {
      NavBar(
        title = "维保记录查询",
        navBackgroundColor = colorResource(R.color.color_F0F0F0),
        titleColor = colorResource(R.color.color_000000),
        backIconColor = colorResource(R.color.color_000000),
        onBackClick = {
          onBack()
        },
      )

      // weight(1f) gives the scroll area all the height left under the NavBar.
      Column(
        modifier = Modifier
          .fillMaxWidth()
          .weight(1f)
          .verticalScroll(scrollState)
          .padding(horizontal = 15.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
      ) {
        // The board card is shown only while the board text is non-blank.
        if (board.isNotBlank()) BoardCard(text = board, modifier = Modifier.padding(top = 8.dp))

        // Opens the records page on tab index 1 for the status's bookId unless isLoading is set,
        // which also keeps the card drawn in its pressed colour.
        RecordStatusCard(
          status = recordStatus,
          modifier = Modifier.padding(top = 10.dp, bottom = 15.dp),
          navigationPressed = isLoading,
        ) {
          if (!isLoading) {
            onNavigate(RECORDS_ROUTE, mapOf("index" to 1, "bookId" to recordStatus.bookId))
          }
        }

        // The badge flag is true only after reloadData has finished, the package has no uses left
        // and the user has no VIP discount, which puts a tappable badge next to the settings
        // button.
        QueryCard(
          drivingLicense = drivingLicense,
          vin = vin,
          licensePlate = licensePlate,
          carOwner = carOwner,
          carOwnerId = carOwnerId,
          userIsAgree = agree,
          isVinVerify = vinVerify,
          rotateAngle = rotate,
          pkgCount = pkg.count,
          price = price.toDouble(),
          showShihui = privilegeProjectLoading && pkg.count == 0 && !privilegeProject,
          isQuery = loading,
          agreeShakeOffset = shakeOffset,
          vinShakeOffset = vinShakeOffset,
          onUpload = {
            scope.launch {
              // The recognized licence overwrites vin and licenseVin together, so both hold the
              // licence's VIN.
              val datas = recognizeLicense(pickImageUri(false)) ?: return@launch
              // The upload leaves carOwnerId as it was, because the recognized licence data has no
              // owner id; licenseInfo becomes the JSON form of the recognized data.
              drivingLicense = datas.drivingLicense
              vin = datas.vin
              licenseVin = datas.vin
              licensePlate = datas.licensePlate
              carOwner = datas.carOwner
              licenseInfo = datas.toLicenseInfoJson()
            }
          },
          onReset = {
            drivingLicense = ""
            vin = ""
            licenseVin = ""
            licensePlate = ""
            carOwner = ""
            carOwnerId = ""
            licenseInfo = ""
            rotate = 0f
            vinVerify = true
            vinKeyboardVisible = false
            vinKeyboardCursorVisible = false
          },
          onRotate = { rotate += 180f },
          onVinClick = {
            if (drivingLicense.isNotBlank()) {
              // The keyboard opens only once a licence image exists, with the cursor hidden; the
              // keyboard's own visibility callback later sets both flags together.
              vinKeyboardVisible = true
              vinKeyboardCursorVisible = false
            }
          },
          onLicensePlateChange = { licensePlate = it },
          onCarOwnerChange = { carOwner = it },
          onCarOwnerIdChange = { carOwnerId = it },
          onAgreeChange = { agree = !agree },
          onProtocol = {
            onNavigate(PROTOCOL_ROUTE, mapOf("index" to 14))
          },
          onSetting = {
            onNavigate(SETTING_ROUTE, mapOf("bookId" to (if (pkg.bookId > 0) pkg.bookId else bookService.bookId)))
          },
          onQuery = {
            vinKeyboardVisible = false
            if (!loading) {
              // Validation runs in a fixed order and stops at the first failure: agreement,
              // licence image, VIN validity, empty VIN, VIN length, owner name, owner id, licence
              // info.
              scope.launch {
                // A missing agreement shakes the agreement row; every failure below it that shakes
                // uses the VIN field's counter instead.
                if (!agree) {
                  agreeShakeTick += 1
                  Uni.showToast("请先阅读用户协议与隐私协议")
                } else if (drivingLicense.isBlank()) {
                  Uni.showToast("请输入车牌号")
                } else {
                  // Uses the normalized value so whitespace and case do not affect the empty and
                  // length checks.
                  val normalized = normalizeVin(vin)
                  when {
                    // vinVerify is false for any non-blank VIN whose length is not 17, so a
                    // 16-character VIN is normally stopped here with the invalid-VIN toast.
                    !vinVerify -> {
                      payShakeTick += 1
                      Uni.showToast("请输入正确车架号")
                    }
                    // Reached with an empty VIN because an empty VIN leaves vinVerify true.
                    normalizeVin(vin).isEmpty() -> {
                      payShakeTick += 1
                      Uni.showToast("车架号不能为空")
                    }
                    normalized.length < 17 -> {
                      payShakeTick += 1
                      Uni.showToast("车架号不能少于17位")
                    }
                    // Owner name, owner id and licence info are only tested for being blank; their
                    // contents are not checked.
                    carOwner.isBlank() -> {
                      payShakeTick += 1
                      Uni.showToast("车主姓名不能为空")
                    }
                    carOwnerId.isBlank() -> {
                      payShakeTick += 1
                      Uni.showToast("车主身份号不能为空")
                    }
                    licenseInfo.isBlank() -> {
                      payShakeTick += 1
                      Uni.showToast("行驶证信息不能为空")
                    }
                    else -> {
                      // The query chain holds loading while its request runs, so repeated taps
                      // cannot start a second query.
                      checkDuplicateBeforeQuery(
                        scope, vinState, vinHistoryState, pkgState, payItemsState, priceState, orderInfoState, orderState,
                        toBuyState, paymentCallbackIdState, drivingLicenseState, carOwnerState, carOwnerIdState,
                        licensePlateState, licenseInfoState, eventState, onNavigate, navigationMemoryKey, scrollState,
                        recordStatusState, boardState, licenseVinState, agreeState, rotateState, vinVerifyState,
                        vinKeyboardVisibleState, vinKeyboardCursorVisibleState, privilegeProjectState,
                        privilegeProjectLoadingState, loadingState,
                      )
                    }
                  }
                }
              }
            }
          },
        )

        // The notice card's link opens the example page with no parameters.
        QueryNoticeCard(modifier = Modifier.padding(top = 15.dp, bottom = 30.dp)) {
          onNavigate(EXAMPLE_ROUTE, emptyMap())
        }
      }
    }

    // Custom VIN keyboard; every key writes the raw text to vin, and the LaunchedEffect on vin
    // normalizes and verifies it.
    Vin(
      visible = vinKeyboardVisible,
      value = vin,
      confirmText = "确定",
      showConfirm = true,
      onVisibleChange = { visible ->
        vinKeyboardVisible = visible
        vinKeyboardCursorVisible = visible
      },
      onChange = { nextVin -> vin = nextVin },
      onResult = { result: VinResult ->
        vin = result.vin
        vinKeyboardVisible = false
        vinKeyboardCursorVisible = false
      },
    )
  }
}


// Loads the board, pay items, price, package, record status and VIP discount,
// then marks the privilege data as loaded.
internal fun reloadData(
    scope: CoroutineScope,
    privilegeLoaded: MutableState<Boolean>,
    board: MutableState<String>,
    payItems: MutableState<List<MaintainRecordPayItem>>,
    price: MutableFloatState,
    pkg: MutableState<MaintainRecordPkg>,
    recordStatus: MutableState<MaintainRecordStatus>,
    hasVipDiscount: MutableState<Boolean>
) {
    // Cleared first so the badge stays hidden until every fetch below has finished.
    privilegeLoaded.value = false
    scope.launch {
        try {
            // Refreshes the config on the IO dispatcher before board text is read; a failure is
            // logged and the cached config is used.
            withContext(Dispatchers.IO) {
                configService.initConfig()
            }
        } catch (e: Exception) {
            logger.warn("[CarMaintainRecord] initConfig error", e.message)
        }
        board.value = configService.getConfig().maintainRecordBoard
        // bookService.bookId is read once, so all three book-scoped requests use the same book
        // even if it changes during the reload.
        val bookId = bookService.bookId
        // Requests run one after another inside a single coroutine; each fetch returns a fallback
        // instead of throwing, so a failed fetch does not stop the ones after it.
        payItems.value = fetchMaintainRecordItems(bookId)
        // Prefer the second pay item's amount, then the first, else the current price.
        val item = payItems.value.getOrNull(1) ?: payItems.value.firstOrNull()
        // With pay items of money 30.0 and 25.0 the fallback is 25.0; with one item it is that
        // item's money; with none it is the current price.
        val currentPrice = item?.money ?: price.floatValue.toDouble()
        // The server price replaces the fallback only on a 200 response, so a signed-out user
        // keeps the value picked above.
        price.floatValue = fetchMaintainRecordPrice(currentPrice).toFloat()
        // A package with count 0 makes the query button show the price instead of a remaining
        // count.
        pkg.value = fetchMaintainRecordPkg(bookId)
        recordStatus.value = fetchMaintainRecordStatus(bookId)
        hasVipDiscount.value = fetchHasVipDiscount()
        // Only reached after every await above has completed, which is what lets the badge appear.
        privilegeLoaded.value = true
    }
}


// Asks the server whether the query can run right away; if not, payment is requested first,
// otherwise the user confirms and the query is executed.
private fun checkBeforeExecuteQuery(
    scope: CoroutineScope,
    onNavigate: (String, Map<String, Any?>) -> Unit,
    returnStateKey: String,
    scrollState: ScrollState,
    recordStatus: MutableState<MaintainRecordStatus>,
    pkg: MutableState<MaintainRecordPkg>,
    price: MutableFloatState,
    board: MutableState<String>,
    drivingLicense: MutableState<String>,
    vin: MutableState<String>,
    licenseVin: MutableState<String>,
    licensePlate: MutableState<String>,
    carOwner: MutableState<String>,
    carOwnerId: MutableState<String>,
    licenseInfo: MutableState<String>,
    userIsAgree: MutableState<Boolean>,
    rotateAngle: MutableFloatState,
    isVinVerify: MutableState<Boolean>,
    showVinKeyboard: MutableState<Boolean>,
    isCursor: MutableState<Boolean>,
    payItems: MutableState<List<MaintainRecordPayItem>>,
    hasVipDiscount: MutableState<Boolean>,
    privilegeLoaded: MutableState<Boolean>,
    eventName: MutableState<String>,
    vinHistory: MutableState<List<VinHistoryRow>>,
    order: MutableState<MaintainRecordOrder>,
    tradeStatus: MutableState<String>,
    toBuy: MutableState<Boolean>,
    paymentCallbackId: MutableState<String>,
    isQuery: MutableState<Boolean>
) {
    // Everything runs in one coroutine, with the loading overlay shown during the server check.
    scope.launch {
        try {
            Uni.showLoading()
            val map = withContext(Dispatchers.IO) {
                // requestMaintainRecordCheck reads the package holder, so the check sees the
                // package as it is at that moment.
                requestMaintainRecordCheck(pkg)
            }
            // The overlay is hidden before any dialog or payment step opens.
            Uni.hideLoading()
            // Any code other than 200 ends the chain with a one-button modal showing the server
            // message or a network-error default.
            if (responseCode(map) != 200) {
                Uni.showModal(
                    content = asText(map["msg"], "网络异常，请稍后再试"),
                    showCancel = false,
                    confirmText = "确定"
                )
                return@launch
            }
            // A false data flag means the query cannot run as is, so the payment flow starts
            // instead of the confirmation dialog.
            if (!asBoolean(map["data"])) {
                requestPaymentForQuery(
                    scope,
                    payItems,
                    price,
                    order,
                    tradeStatus,
                    toBuy,
                    paymentCallbackId,
                    vin,
                    pkg,
                    drivingLicense,
                    carOwner,
                    carOwnerId,
                    licensePlate,
                    licenseInfo,
                    eventName,
                    onNavigate,
                    returnStateKey,
                    scrollState,
                    recordStatus,
                    board,
                    licenseVin,
                    userIsAgree,
                    rotateAngle,
                    isVinVerify,
                    showVinKeyboard,
                    isCursor,
                    hasVipDiscount,
                    privilegeLoaded,
                    vinHistory,
                    isQuery,
                    1
                )
                return@launch
            }
            // A true data flag leads to a plain confirmation; cancelling it ends the chain without
            // a query.
            Uni.showModal(
                content = "确定查询吗？",
                showCancel = true,
                confirmText = "确定"
            ) { result ->
                if (result.confirm == true) {
                    // Runs only on explicit confirm, reusing the same state holders so the query
                    // reads the current form values.
                    executeQuery(
                        scope,
                        isQuery,
                        vin,
                        pkg,
                        drivingLicense,
                        carOwner,
                        carOwnerId,
                        licensePlate,
                        licenseInfo,
                        eventName,
                        onNavigate,
                        returnStateKey,
                        scrollState,
                        recordStatus,
                        price,
                        board,
                        licenseVin,
                        userIsAgree,
                        rotateAngle,
                        isVinVerify,
                        showVinKeyboard,
                        isCursor,
                        payItems,
                        hasVipDiscount,
                        privilegeLoaded,
                        vinHistory
                    )
                }
            }
        } catch (e: Exception) {
            // The overlay is hidden here as well, because the exception may arise before the hide
            // call above.
            Uni.hideLoading()
            logger.error("[CarMaintainRecord] checkBeforeExecuteQuery error", e.message)
            Uni.showFailToast("网络异常，请稍后再试")
        }
    }
}

// Warns that this frame number was queried before; the user can open the earlier record
// or, after a second confirmation, query again.
private fun confirmDuplicateAndContinue(
    scope: CoroutineScope,
    onNavigate: (String, Map<String, Any?>) -> Unit,
    returnStateKey: String,
    scrollState: ScrollState,
    recordStatus: MutableState<MaintainRecordStatus>,
    pkg: MutableState<MaintainRecordPkg>,
    price: MutableFloatState,
    board: MutableState<String>,
    drivingLicense: MutableState<String>,
    vin: MutableState<String>,
    licenseVin: MutableState<String>,
    licensePlate: MutableState<String>,
    carOwner: MutableState<String>,
    carOwnerId: MutableState<String>,
    licenseInfo: MutableState<String>,
    userIsAgree: MutableState<Boolean>,
    rotateAngle: MutableFloatState,
    isVinVerify: MutableState<Boolean>,
    showVinKeyboard: MutableState<Boolean>,
    isCursor: MutableState<Boolean>,
    payItems: MutableState<List<MaintainRecordPayItem>>,
    hasVipDiscount: MutableState<Boolean>,
    privilegeLoaded: MutableState<Boolean>,
    eventName: MutableState<String>,
    vinHistory: MutableState<List<VinHistoryRow>>,
    order: MutableState<MaintainRecordOrder>,
    tradeStatus: MutableState<String>,
    toBuy: MutableState<Boolean>,
    paymentCallbackId: MutableState<String>,
    isQuery: MutableState<Boolean>,
    map: Map<String, Any?>
) {
    // The server's record date, when present, is shown inside the warning text; a blank date
    // selects the wording without it.
    val date = asText(map["date"])
    val mainContent = if (date.isNotBlank()) {
        "此车架号在${date}已查询过，请注意查询重复！可在“查询记录”里查看此车架号查询记录，请问是否继续查询？"
    } else {
        "此车架号已查询过，请注意查询重复！可在“查询记录”里查看此车架号查询记录，请问是否继续查询？"
    }
    // The confirm button here means view the earlier record and the cancel button means continue,
    // so the proceed path goes through result.cancel.
    Uni.showModal(
        title = "注意⚠️",
        content = mainContent,
        showCancel = true,
        confirmText = "去查看原记录",
        cancelText = "继续查询"
    ) { result ->
        when {
            // Opens the earlier record using the server data map; openDetails receives every
            // holder, so the page state can be kept for the return trip.
            result.confirm == true -> {
                openDetails(
                    onNavigate,
                    returnStateKey,
                    scrollState,
                    recordStatus,
                    pkg,
                    price,
                    board,
                    drivingLicense,
                    vin,
                    licenseVin,
                    licensePlate,
                    carOwner,
                    carOwnerId,
                    licenseInfo,
                    userIsAgree,
                    rotateAngle,
                    isVinVerify,
                    showVinKeyboard,
                    isCursor,
                    payItems,
                    hasVipDiscount,
                    privilegeLoaded,
                    eventName,
                    vinHistory,
                    map
                )
            }

            // Continuing shows a second dialog whose buttons again put the proceed action on
            // cancel.
            result.cancel == true -> {
                Uni.showModal(
                    content = "确定重复查询吗？",
                    showCancel = true,
                    confirmText = "查看查询记录",
                    cancelText = "确定查询"
                ) { secondResult ->
                    when {
                        // The confirm button of the second dialog also opens the earlier record
                        // through openDetails.
                        secondResult.confirm == true -> {
                            openDetails(
                                onNavigate,
                                returnStateKey,
                                scrollState,
                                recordStatus,
                                pkg,
                                price,
                                board,
                                drivingLicense,
                                vin,
                                licenseVin,
                                licensePlate,
                                carOwner,
                                carOwnerId,
                                licenseInfo,
                                userIsAgree,
                                rotateAngle,
                                isVinVerify,
                                showVinKeyboard,
                                isCursor,
                                payItems,
                                hasVipDiscount,
                                privilegeLoaded,
                                eventName,
                                vinHistory,
                                map
                            )
                        }

                        // Only this path reaches the regular pre-query check; dismissing either
                        // dialog without a flag set ends the chain.
                        secondResult.cancel == true -> checkBeforeExecuteQuery(
                            scope,
                            onNavigate,
                            returnStateKey,
                            scrollState,
                            recordStatus,
                            pkg,
                            price,
                            board,
                            drivingLicense,
                            vin,
                            licenseVin,
                            licensePlate,
                            carOwner,
                            carOwnerId,
                            licenseInfo,
                            userIsAgree,
                            rotateAngle,
                            isVinVerify,
                            showVinKeyboard,
                            isCursor,
                            payItems,
                            hasVipDiscount,
                            privilegeLoaded,
                            eventName,
                            vinHistory,
                            order,
                            tradeStatus,
                            toBuy,
                            paymentCallbackId,
                            isQuery
                        )
                    }
                }
            }
        }
    }
}


// Asks the user to confirm when the VIN was queried within the last ten minutes.
// Otherwise looks up an existing record for the VIN and either continues with it
// or runs the regular pre-query checks.
private fun checkDuplicateBeforeQuery(
    coroutineScope: CoroutineScope,
    vin: MutableState<String>,
    vinHistory: MutableState<List<VinHistoryRow>>,
    pkg: MutableState<MaintainRecordPkg>,
    payItems: MutableState<List<MaintainRecordPayItem>>,
    price: MutableFloatState,
    order: MutableState<MaintainRecordOrder>,
    tradeStatus: MutableState<String>,
    toBuy: MutableState<Boolean>,
    paymentCallbackId: MutableState<String>,
    drivingLicense: MutableState<String>,
    carOwner: MutableState<String>,
    carOwnerId: MutableState<String>,
    licensePlate: MutableState<String>,
    licenseInfo: MutableState<String>,
    eventName: MutableState<String>,
    onNavigate: (String, Map<String, Any?>) -> Unit,
    returnStateKey: String,
    scrollState: ScrollState,
    recordStatus: MutableState<MaintainRecordStatus>,
    board: MutableState<String>,
    licenseVin: MutableState<String>,
    userIsAgree: MutableState<Boolean>,
    rotateAngle: MutableFloatState,
    isVinVerify: MutableState<Boolean>,
    showVinKeyboard: MutableState<Boolean>,
    isCursor: MutableState<Boolean>,
    hasVipDiscount: MutableState<Boolean>,
    privilegeLoaded: MutableState<Boolean>,
    isQuery: MutableState<Boolean>,
) {
    // The VIN and the local history are read once at launch, so edits made while the dialogs are
    // open do not change which VIN is checked here.
    coroutineScope.launch {
        val vinValue = vin.value
        val history = vinHistory.value
        // Ten minutes expressed in milliseconds: 10 × 60 × 1000 = 600000.
        val tenMinutes = 10 * 60 * 1000L
        // recentVinCount counts history rows for this VIN inside that window; any count above zero
        // triggers the local warning.
        val recentCount = recentVinCount(history, vinValue, tenMinutes)
        // A recent local hit skips the server duplicate lookup and asks the user directly.
        if (recentCount > 0) {
            Uni.showModal(
                title = "温馨提示",
                content = "此车架号10分钟之内已查过，请注意查询重复！可在“查询记录”里查看此车架号记录，请问是否继续查询？",
                showCancel = true,
                confirmText = "继续查询",
                success = { r ->
                    if (r.confirm) {
                        // Confirming continues straight to the pre-query check; cancelling ends
                        // the chain.
                        checkBeforeExecuteQuery(
                            scope = coroutineScope,
                            pkg = pkg,
                            payItems = payItems,
                            price = price,
                            order = order,
                            tradeStatus = tradeStatus,
                            toBuy = toBuy,
                            paymentCallbackId = paymentCallbackId,
                            vin = vin,
                            drivingLicense = drivingLicense,
                            carOwner = carOwner,
                            carOwnerId = carOwnerId,
                            licensePlate = licensePlate,
                            licenseInfo = licenseInfo,
                            eventName = eventName,
                            onNavigate = onNavigate,
                            returnStateKey = returnStateKey,
                            scrollState = scrollState,
                            recordStatus = recordStatus,
                            board = board,
                            licenseVin = licenseVin,
                            userIsAgree = userIsAgree,
                            rotateAngle = rotateAngle,
                            isVinVerify = isVinVerify,
                            showVinKeyboard = showVinKeyboard,
                            isCursor = isCursor,
                            hasVipDiscount = hasVipDiscount,
                            privilegeLoaded = privilegeLoaded,
                            vinHistory = vinHistory,
                            isQuery = isQuery,
                        )
                    }
                },
            )
            // Stops here so the server lookup below runs only when the local history has no recent
            // match.
            return@launch
        }

        try {
            Uni.showLoading()
            // The server lookup of earlier records for this VIN runs on the IO dispatcher with the
            // loading overlay shown.
            val response = withContext(Dispatchers.IO) { requestMaintainRecordVinCheck(vinValue, pkg) }
            val res = response

            Uni.hideLoading()
            val code = responseCode(res)
            // A non-200 response ends the chain with a one-button modal showing the server message
            // or the network-error default.
            if (code != 200) {
                Uni.showModal(
                    content = asText(res["msg"], "网络异常，请稍后再试"),
                    showCancel = false,
                    confirmText = "确定",
                )
                return@launch
            }

            // A null data map means the server holds no earlier record for this VIN.
            val data = asMap(res["data"])
            // With no earlier record the duplicate dialogs are skipped.
            if (data == null) {
                checkBeforeExecuteQuery(
                    scope = coroutineScope,
                    pkg = pkg,
                    payItems = payItems,
                    price = price,
                    order = order,
                    tradeStatus = tradeStatus,
                    toBuy = toBuy,
                    paymentCallbackId = paymentCallbackId,
                    vin = vin,
                    drivingLicense = drivingLicense,
                    carOwner = carOwner,
                    carOwnerId = carOwnerId,
                    licensePlate = licensePlate,
                    licenseInfo = licenseInfo,
                    eventName = eventName,
                    onNavigate = onNavigate,
                    returnStateKey = returnStateKey,
                    scrollState = scrollState,
                    recordStatus = recordStatus,
                    board = board,
                    licenseVin = licenseVin,
                    userIsAgree = userIsAgree,
                    rotateAngle = rotateAngle,
                    isVinVerify = isVinVerify,
                    showVinKeyboard = showVinKeyboard,
                    isCursor = isCursor,
                    hasVipDiscount = hasVipDiscount,
                    privilegeLoaded = privilegeLoaded,
                    vinHistory = vinHistory,
                    isQuery = isQuery,
                )
                return@launch
            }

            // An earlier record exists, so its data map goes to the duplicate dialogs, where it
            // can open the earlier details.
            confirmDuplicateAndContinue(
                    coroutineScope,
                    onNavigate,
                    returnStateKey,
                    scrollState,
                    recordStatus,
                    pkg,
                    price,
                    board,
                    drivingLicense,
                    vin,
                    licenseVin,
                    licensePlate,
                    carOwner,
                    carOwnerId,
                    licenseInfo,
                    userIsAgree,
                    rotateAngle,
                    isVinVerify,
                    showVinKeyboard,
                    isCursor,
                    payItems,
                    hasVipDiscount,
                    privilegeLoaded,
                    eventName,
                    vinHistory,
                    order,
                    tradeStatus,
                    toBuy,
                    paymentCallbackId,
                    isQuery,
                    data,
                )
        } catch (e: Exception) {
            // Hides the overlay that may still be showing when the request or a later step throws,
            // then logs and shows a failure toast.
            Uni.hideLoading()
            logger.error("[CarMaintainRecord] checkDuplicateBeforeQuery error", e.message)
            Uni.showFailToast(title = "网络异常，请稍后再试")
        }
    }
}


/**
 * A full-width card leading to the query records; it is drawn in the pressed colour while touched
 * or while navigationPressed is set, and the clickable has no ripple.
 */
@Composable
private fun RecordStatusCard(
    status: MaintainRecordStatus,
    modifier: Modifier = Modifier,
    navigationPressed: Boolean,
    onClick: () -> Unit
) {
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    val pressedColor = colorResource(R.color.color_pressed)
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(54.dp)
            .clip(RoundedCornerShape(6.dp))
            .background(if (pressed || navigationPressed) pressedColor else colorResource(R.color.color_FFFFFF))
            .clickable(interactionSource = interactionSource, indication = null, onClick = onClick)
            .padding(horizontal = 15.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        Text(
            text = "查询记录",
            color = colorResource(R.color.color_000000),
            fontSize = getDisplayService().getFontSize(15f).sp
        )
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // Any status other than 1 draws the tip in red; status 1 draws it grey, and long tips
            // are cut to one line with an ellipsis.
            Text(
                text = status.tip,
                color = if (status.status != 1) MaintainRecordRed else colorResource(R.color.color_8B8B8B),
                fontSize = getDisplayService().getFontSize(15f).sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Icon("\ueac3", iconSize = 15f, iconColor = colorResource(R.color.color_333333), modifier = Modifier.padding(start = 5.dp))
        }
    }
}


// Query card: license image, vehicle and owner fields, agreement row and query buttons.
@Composable
private fun QueryCard(
    drivingLicense: String,
    vin: String,
    licensePlate: String,
    carOwner: String,
    carOwnerId: String,
    userIsAgree: Boolean,
    isVinVerify: Boolean,
    rotateAngle: Float,
    pkgCount: Int,
    price: Double,
    showShihui: Boolean,
    isQuery: Boolean,
    agreeShakeOffset: Dp,
    vinShakeOffset: Dp,
    onUpload: () -> Unit,
    onReset: () -> Unit,
    onRotate: () -> Unit,
    onVinClick: () -> Unit,
    onLicensePlateChange: (String) -> Unit,
    onCarOwnerChange: (String) -> Unit,
    onCarOwnerIdChange: (String) -> Unit,
    onAgreeChange: () -> Unit,
    onProtocol: () -> Unit,
    onSetting: () -> Unit,
    onQuery: () -> Unit,
) {
    // A white rounded column with no bottom padding; the button row below supplies its own bottom
    // spacing.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(colorResource(id = R.color.color_FFFFFF))
            .padding(start = 25.dp, top = 25.dp, end = 25.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        LicenseImageBox(
            drivingLicense = drivingLicense,
            rotateAngle = rotateAngle,
            onUpload = onUpload,
            onReset = onReset,
            onRotate = onRotate,
        )

        // The VIN hint, VIN field and three text inputs appear only after a licence image has been
        // set.
        if (drivingLicense.isNotBlank()) {
            Text(
                text = "请仔细核对以下车架号是否正确",
                modifier = Modifier.padding(top = 10.dp, bottom = 5.dp),
                color = MaintainRecordRed,
                fontSize = displayService.getFontSize(11f).sp
            )
            VinField(
                vin = vin,
                isVinVerify = isVinVerify,
                modifier = Modifier
                    .fillMaxWidth()
                    .offset(x = vinShakeOffset),
                onClick = onVinClick
            )
            // Maximum lengths are 20 for the plate, 10 for the owner name and 30 for the owner id;
            // FormInput cuts longer input to these lengths.
            FormInput(licensePlate, "填写车牌号", 20, onLicensePlateChange)
            FormInput(carOwner, "填写行驶证上的车主姓名", 10, onCarOwnerChange)
            FormInput(carOwnerId, "填写车主身份证号/证件号", 30, onCarOwnerIdChange)
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .offset(x = agreeShakeOffset)
                .padding(bottom = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(
                modifier = Modifier.clickable(onClick = onAgreeChange),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Image(
                    painter = painterResource(if (userIsAgree) R.drawable.toggle_check else R.drawable.toggle_bg),
                    contentDescription = null,
                    modifier = Modifier
                        .padding(end = 5.dp)
                        .size(16.dp)
                )
                Text(
                    text = "我已经阅读并同意",
                    color = colorResource(id = R.color.color_8B8B8B),
                    fontSize = displayService.getFontSize(12f).sp
                )
            }
            Text(
                text = "《历史车况查询服务协议》",
                modifier = Modifier.clickable(onClick = onProtocol),
                color = MaintainRecordRed,
                fontSize = displayService.getFontSize(12f).sp,
                textDecoration = TextDecoration.Underline
            )
        }

        Box(modifier = Modifier.fillMaxWidth()) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 10.dp, bottom = 20.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                // The settings button appears only before a licence is uploaded; with it shown,
                // each button takes half the width with a 5.dp gap between them.
                if (drivingLicense.isBlank()) {
                    CapsuleButton(
                        text = "充值查询包/设置",
                        background = MaintainRecordOrange,
                        modifier = Modifier.weight(1f).height(42.dp).padding(end = 5.dp),
                        onClick = onSetting
                    )
                }
                // When the settings button is hidden the query button takes the whole row with no
                // start padding.
                QueryButton(
                    pkgCount = pkgCount,
                    price = price,
                    isQuery = isQuery,
                    modifier = Modifier
                        .weight(1f)
                        .height(42.dp)
                        .padding(start = if (drivingLicense.isBlank()) 5.dp else 0.dp),
                    onClick = onQuery
                )
            }
            // The badge draws over the settings button, shifted 20.dp left and 3.dp up, and
            // tapping it opens settings too; it is shown only while the settings button is shown.
            if (showShihui && drivingLicense.isBlank()) {
                Image(
                    painter = painterResource(R.drawable.shihui),
                    contentDescription = null,
                    modifier = Modifier
                        .offset(x = (-20).dp, y = (-3).dp)
                        .size(40.dp)
                        .clickable(onClick = onSetting),
                    contentScale = ContentScale.Fit
                )
            }
        }
    }
}

/**
 * 行驶证采集子视图
 */
@Composable
private fun LicenseImageBox(
    drivingLicense: String,
    rotateAngle: Float,
    onUpload: () -> Unit,
    onReset: () -> Unit,
    onRotate: () -> Unit
) {
    // Fixed 221.dp height, so the card does not jump in size when the image replaces the
    // placeholder.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(221.dp),
        contentAlignment = Alignment.Center
    ) {
        // A blank drivingLicense means no image yet; tapping the placeholder starts the upload.
        if (drivingLicense.isBlank()) {
            // 未上传状态：显示占位引导图片
            Image(
                painter = painterResource(R.drawable.license_ext),
                contentDescription = null,
                modifier = Modifier
                    .fillMaxSize()
                    .clip(RoundedCornerShape(8.dp))
                    .clickable { onUpload() },
                contentScale = ContentScale.Fit
            )
        } else {
            // 已上传状态：显示图片 + 旋转 + 重置按钮
            Box(
                modifier = Modifier
                    .fillMaxWidth(0.787f)
                    .height(221.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(colorResource(R.color.color_F0F0F0)),
                contentAlignment = Alignment.TopStart
            ) {
                // drivingLicense is used as the image model; rotation applies to the image only,
                // so the tool buttons stay upright, and Crop fills the 0.787-width box.
                AsyncImage(
                    model = drivingLicense,
                    contentDescription = null,
                    modifier = Modifier
                        .fillMaxSize()
                        .rotate(rotateAngle),
                    contentScale = ContentScale.Crop
                )
                // 右上角旋转按钮
                RoundToolButton(
                    text = "↻",
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(10.dp),
                    onClick = onRotate
                )
                // 左上角重置按钮
                RoundToolButton(
                    text = "×",
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .padding(10.dp),
                    onClick = onReset
                )
            }
        }
    }
}

/**
 * 圆形半透明工具按钮
 */
@Composable
private fun RoundToolButton(
    text: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // A 30.dp circle of half-transparent black with a bold white 17.sp glyph; its font size is
    // fixed rather than scaled by the display service.
    Box(
        modifier = modifier
            .size(30.dp)
            .clip(CircleShape)
            .background(Color.Black.copy(alpha = 0.5f))
            .clickable { onClick() },
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            color = Color.White,
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

// Input fields of the car maintenance record screen.


@Composable
private fun VinField(
    vin: String,
    isVinVerify: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // Read-only display of the VIN; editing happens through the custom keyboard opened by onClick.
    val displayText = if (vin.isBlank()) "填写车架号" else vin
    // Placeholder grey when blank, black when verified, red when verification failed.
    val textColor = when {
        vin.isBlank() -> colorResource(R.color.color_A9A9A9)
        isVinVerify -> colorResource(R.color.color_000000)
        else -> MaintainRecordRed
    }
    Row(
        modifier = modifier
            .height(40.dp)
            .clip(RoundedCornerShape(5.dp))
            .border(
                0.5.dp,
                colorResource(R.color.color_DCDCDC),
                RoundedCornerShape(5.dp)
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = displayText,
            color = textColor,
            fontSize = displayService.getFontSize(15f).sp
        )
    }
    // The trailing spacer puts 10.dp between this field and the next one in the parent column.
    Spacer(modifier = Modifier.height(10.dp))
}

/**
 * Single-line bordered text input with a placeholder; the placeholder is drawn only while the
 * value is blank, underneath the text field.
 */
@Composable
private fun FormInput(
    value: String,
    placeholder: String,
    maxLength: Int,
    onValueChange: (String) -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(38.dp)
            .clip(RoundedCornerShape(5.dp))
            .border(
                0.5.dp,
                colorResource(R.color.color_DCDCDC),
                RoundedCornerShape(5.dp)
            )
            .padding(horizontal = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // it.take(maxLength) truncates every change, including a paste: 25 characters pasted into
        // a field of 20 keep the first 20.
        BasicTextField(
            value = value,
            onValueChange = { onValueChange(it.take(maxLength)) },
            modifier = Modifier.fillMaxWidth(),
            textStyle = TextStyle(
                color = colorResource(R.color.color_000000),
                fontSize = displayService.getFontSize(14f).sp
            ),
            singleLine = true,
            decorationBox = { innerTextField ->
                if (value.isBlank()) {
                    Text(
                        text = placeholder,
                        color = colorResource(R.color.color_A9A9A9),
                        fontSize = displayService.getFontSize(14f).sp
                    )
                }
                innerTextField()
            }
        )
    }
    Spacer(modifier = Modifier.height(10.dp))
}


// Pill-shaped button with a bold white label; dims slightly while pressed.
@Composable
private fun CapsuleButton(
    text: String,
    background: Color,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // Without an indication, the alpha change while pressed is the button's only press feedback.
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()

    Box(
        modifier = modifier
            .clip(RoundedCornerShape(22.dp))
            .background(if (pressed) background.copy(alpha = 0.82f) else background)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            ),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            color = Color.White,
            fontSize = getDisplayService().getFontSize(14f).sp,
            fontWeight = FontWeight.Bold
        )
    }
}

// Query button: shows the price when no package uses remain, otherwise the remaining count.
// It is dimmed and not clickable while a query is running.
@Composable
private fun QueryButton(
    pkgCount: Int,
    price: Double,
    isQuery: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()

    Box(
        modifier = modifier
            .clip(RoundedCornerShape(22.dp))
            .background(
                when {
                    // The query-running state wins over pressed, so a dimmed button stays at 0.55
                    // alpha even when touched; the clickable is disabled at the same time.
                    isQuery -> MaintainRecordRed.copy(alpha = 0.55f)
                    pressed -> MaintainRecordRed.copy(alpha = 0.82f)
                    else -> MaintainRecordRed
                }
            )
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                enabled = !isQuery,
                onClick = onClick
            ),
        contentAlignment = Alignment.Center
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // A count of 0 puts the formatted price in the label; a positive count shows the plain
            // label plus a line with the remaining count; a negative count shows only the plain
            // label.
            Text(
                text = if (pkgCount == 0) {
                    "开始查询(${formatPrice(price)})"
                } else {
                    "开始查询"
                },
                color = Color.White,
                fontSize = getDisplayService().getFontSize(14f).sp,
                fontWeight = FontWeight.Bold,
                lineHeight = getDisplayService().getFontSize(16f).sp
            )
            if (pkgCount > 0) {
                Text(
                    text = "剩余${pkgCount}次",
                    color = Color.White,
                    fontSize = getDisplayService().getFontSize(11f).sp,
                    lineHeight = getDisplayService().getFontSize(13f).sp
                )
            }
        }
    }
}

// Query-notice card: a rounded white column with three numbered notice lines
// and a clickable "view sample" link.
@Composable
private fun QueryNoticeCard(
    modifier: Modifier = Modifier,
    onExample: () -> Unit,
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(4.dp))
            .background(colorResource(id = R.color.color_FFFFFF))
            .padding(15.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 15.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "* 查询须知：",
                color = colorResource(id = R.color.color_000000),
                fontSize = getDisplayService().getFontSize(14f).sp,
            )

            Row(
                modifier = Modifier.clickable(onClick = onExample),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "查看样例",
                    color = colorResource(id = R.color.color_272727),
                    fontSize = getDisplayService().getFontSize(15f).sp,
                    textDecoration = TextDecoration.Underline,
                )
                Icon(
                    symbol = "\uEAC3",
                    iconSize = 13f,
                    iconColor = colorResource(id = R.color.color_272727),
                )
            }

        }
        NoticeLine(
            index = "1、",
            text = "车商记为您提供维保记录查询服务，皆在帮助您提高工作效率，请合法合理使用，查询结果请参考样例。",
        )
        NoticeLine(
            index = "2、",
            text = "查询结果仅作为交易参考资料之一，请您结合实车勘验结果和试乘试驾体验，做出审慎决策。",
        )
        // Only this last line passes a bottom of 0.dp. The first two use NoticeLine's default.
        NoticeLine(
            index = "3、",
            text = "如有其他疑问请联系车商记客服咨询。",
            bottom = 0.dp,
        )
    }
}


/**
 * Draws the index in a fixed 20.dp column and lets the text take the rest, so wrapped lines stay
 * aligned after the index.
 */
@Composable
private fun NoticeLine(index: String, text: String, bottom: Dp = 6.dp) {
    Row(Modifier.padding(bottom = bottom), verticalAlignment = Alignment.Top) {
        Text(
            text = index,
            modifier = Modifier.width(20.dp),
            color = colorResource(R.color.color_8B8B8B),
            fontSize = displayService.getFontSize(12f).sp,
            lineHeight = displayService.getFontSize(16f).sp
        )
        Text(
            text = text,
            modifier = Modifier.weight(1f),
            color = colorResource(R.color.color_8B8B8B),
            fontSize = displayService.getFontSize(12f).sp,
            lineHeight = displayService.getFontSize(16f).sp
        )
    }
}

/**
 * Returns the server price for the signed-in user, or currentPrice when there is no user, the code
 * is not 200 or the request throws.
 */
private suspend fun fetchMaintainRecordPrice(currentPrice: Double): Double {
    val userId = userService.getUser().userId
    // A user id of zero or below means no signed-in user, so no request is sent.
    if (userId <= 0L) return currentPrice
    return try {
        val response = httpManager.post<Map<String, Any?>>(
            url = "maintainRecordBuy/getPrice",
            data = mapOf("userId" to userId)
        )
        // currentPrice is passed to asDouble as its fallback argument.
        if (response.responseCode() == 200) response["data"].asDouble(currentPrice) else currentPrice
    } catch (e: Exception) {
        logger.warn("[CarMaintainRecord] fetchPrice error", e.message)
        currentPrice
    }
}

/**
 * Returns pay items for the user and book; a missing user or book, a non-200 code or an exception
 * all yield an empty list.
 */
internal suspend fun fetchMaintainRecordItems(bookId: Long): List<MaintainRecordPayItem> {
    val userId = userService.getUser().userId
    if (userId <= 0L || bookId <= 0L) return emptyList()
    return try {
        val response = httpManager.post<Map<String, Any?>>(
            url = "maintainRecordBuy/get/items",
            data = mapOf("userId" to userId, "bookId" to bookId)
        )
        // Each map in data becomes a MaintainRecordPayItem, and items with a blank maintainId are
        // dropped, so the list may be shorter than the server's.
        if (response.responseCode() != 200) emptyList()
        else response["data"].asMapList().map(::MaintainRecordPayItem).filter { it.maintainId.isNotBlank() }
    } catch (e: Exception) {
        logger.warn("[CarMaintainRecord] fetchItems error", e.message)
        emptyList()
    }
}

/**
 * Every fallback keeps the requested bookId, so the settings callback can tell a real package book
 * id (above zero) from a missing one.
 */
internal suspend fun fetchMaintainRecordPkg(bookId: Long): MaintainRecordPkg {
    val userId = userService.getUser().userId
    if (userId <= 0L || bookId <= 0L) return MaintainRecordPkg(bookId = bookId)
    return try {
        val response = httpManager.post<Map<String, Any?>>(
            url = "maintainRecord/get/bookPkg",
            data = mapOf("userId" to userId, "bookId" to bookId, "other" to false)
        )
        val data = response["data"].asMap()
        if (response.responseCode() == 200 && data != null) {
            // The server's bookId wins when present, otherwise the requested one is kept; count
            // comes from data.
            MaintainRecordPkg(bookId = data["bookId"].asLong(bookId), count = data["count"].asInt())
        } else {
            MaintainRecordPkg(bookId = bookId)
        }
    } catch (e: Exception) {
        logger.warn("[CarMaintainRecord] fetchPkg error", e.message)
        MaintainRecordPkg(bookId = bookId)
    }
}

/**
 * Unlike the package and item fetches, this one has no bookId guard and sends the request even for
 * book 0.
 */
internal suspend fun fetchMaintainRecordStatus(bookId: Long): MaintainRecordStatus {
    val userId = userService.getUser().userId
    // Only a missing user skips the request; the fallback status keeps the requested bookId for
    // the records link.
    if (userId <= 0L) return MaintainRecordStatus(bookId = bookId)
    return try {
        val response = httpManager.post<Map<String, Any?>>(
            url = "maintainRecord/get/recordStatus",
            data = mapOf("userId" to userId, "bookId" to bookId)
        )
        val data = response["data"].asMap()
        if (response.responseCode() == 200 && data != null) {
            MaintainRecordStatus(
                status = data["status"].asInt(),
                tip = data["tip"].asText(),
                bookId = data["bookId"].asLong(bookId)
            )
        } else {
            MaintainRecordStatus(bookId = bookId)
        }
    } catch (e: Exception) {
        logger.warn("[CarMaintainRecord] fetchStatus error", e.message)
        MaintainRecordStatus(bookId = bookId)
    }
}


/**
 * True when any book owned by the current user has the open VIP status, or else when any shop has
 * it; an exception from either lookup yields false.
 */
private suspend fun fetchHasVipDiscount(): Boolean {
    return try {
        val books = bookService.getBooks()
        // A book's status comes from the "status" entry of its vip map, falling back to vipStatus,
        // and must equal the open-status string exactly.
        val hasBook = books.any { book ->
            val s = asText(asMap(book.vip)?.get("status"), book.vipStatus)
            book.userId == userService.getUser().userId && s == "已开通"
        }
        // Shops are fetched only when no book matched.
        if (hasBook) true
        else shopService.getShopList().any { it.vip?.status == "已开通" }
    } catch (error: Exception) {
        false
    }
}

/**
 * Rules applied in order: blank is valid, any length other than 17 is invalid, otherwise
 * carService decides on the IO dispatcher.
 */
private suspend fun verifyMaintainRecordVin(vin: String): Boolean {
    if (vin.isBlank()) return true
    if (vin.length != 17) return false
    return try {
        // A thrown error counts as invalid, so a network failure paints the VIN red and blocks the
        // query.
        withContext(Dispatchers.IO) { carService.vinVerify(vin) }
    } catch (error: Exception) {
        logger.warn("[CarMaintainRecord] verifyVin error", error.message)
        false
    }
}

/**
 * Posts the final query and reports through callbacks: setQuery brackets the request,
 * onRecordStatus runs after any response, and openDetails and a delayed onSuccess follow a 200
 * with data.
 */
suspend fun queryMaintainRecord(
    vin: String,
    bookId: Long,
    drivingLicense: String,
    carOwner: String,
    carOwnerId: String,
    licensePlate: String,
    licenseInfo: String,
    eventName: String,
    openDetails: (Map<String, Any?>) -> Unit,
    onSuccess: () -> Unit,
    onRecordStatus: () -> Unit,
    setQuery: (Boolean) -> Unit
) {
    // A VIN of any length other than 17 returns silently, before the query flag is set or any
    // dialog is shown.
    if (vin.length != 17) return
    // Set before the loading overlay so the button is locked for the whole request.
    setQuery(true)
    try {
        Uni.showLoading("正在查询...")
        val response = withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>(
                "maintainRecord/query/v2",
                mapOf(
                    "userId" to userService.getUser().userId,
                    "bookId" to bookId,
                    "vin" to vin,
                    "drivingLicense" to drivingLicense,
                    "carOwner" to carOwner,
                    "carOwnerId" to carOwnerId,
                    "licensePlate" to licensePlate,
                    "licenseInfo" to licenseInfo
                )
            )
        }
        Uni.hideLoading()
        // Runs for every response code, but not when the request throws.
        onRecordStatus()
        // The lock is released before the response is examined, so a failure modal already leaves
        // the button enabled.
        setQuery(false)

        if (responseCode(response) == 200) {
            val data = asMap(response["data"])
            // A 200 with null data returns without a dialog or navigation.
            if (data != null) {
                if (eventName.isNotBlank()) EventUtil.fire(eventName, data)
                openDetails(data)
                // onSuccess runs one second after openDetails in a new main-dispatcher scope, so
                // it is not cancelled with the page's scope.
                CoroutineScope(Dispatchers.Main).launch {
                    delay(1000)
                    onSuccess()
                }
            }
            return
        }

        // A non-200 response shows the server message, or a query-failed default, in a one-button
        // modal.
        Uni.showModal(
            content = asText(response["msg"], "查询失败"),
            showCancel = false,
            confirmText = "确定"
        )
    } catch (error: Exception) {
        // Clears both the overlay and the lock so the user can retry after a network error.
        Uni.hideLoading()
        setQuery(false)
        logger.error("[CarMaintainRecord] query error", error.message)
        Uni.showFailToast("网络异常，请稍后再试")
    }
}

/**
 * Scans the route for the first map carrying any form value and turns it into prefill values, or
 * returns null when none has any.
 */
private fun applyRoutePrefill(route: Map<String, Any?>): MaintainRecordPrefill? {
    // Candidates are tried in order data, params, currentItem, info and finally the route itself;
    // a non-map candidate is skipped.
    listOf(route["data"], route["params"], route["currentItem"], route["info"], route).forEach { raw ->
        val base = asMap(raw) ?: return@forEach
        // A nested "info" map replaces its parent, so {"params": {"info": {"vin": "ab 12"}}}
        // yields VIN "AB12" taken from the inner map.
        val map = asMap(base["info"]) ?: base
        val drivingLicense = asText(map["drivingLicense"]).trim()
        val vin = normalizeVin(asText(map["vin"]))
        // The plate falls back to plateNumber and the owner to owner when the primary key gives no
        // text.
        val licensePlate = asText(map["licensePlate"], asText(map["plateNumber"]))
        val carOwner = asText(map["carOwner"], asText(map["owner"]))
        val carOwnerId = asText(map["carOwnerId"])
        // A map with all five fields blank is skipped so a later candidate can supply them;
        // licence info alone does not count.
        if (drivingLicense.isBlank() && vin.isBlank() && licensePlate.isBlank() && carOwner.isBlank() && carOwnerId.isBlank()) {
            return@forEach
        }
        // licenseInfo is the JSON of the whole chosen map, not only the extracted fields.
        return MaintainRecordPrefill(
            drivingLicense = drivingLicense,
            vin = vin,
            licensePlate = licensePlate,
            carOwner = carOwner,
            carOwnerId = carOwnerId,
            licenseInfo = JSONObject(map).toString()
        )
    }
    // Null tells the screen to keep its current field values.
    return null
}

/**
 * Removes every whitespace run and uppercases: " lsg a1 " becomes "LSGA1"; Kotlin's uppercase()
 * does not depend on the device locale.
 */
internal fun normalizeVin(value: String): String {
    return value.replace(Regex("\\s+"), "").uppercase()
}

// Rates above 1 are treated as percentages; non-positive rates fall back to 0.6.
private fun minVinSameRate(): Double {
    // A configured 85 becomes 0.85, 1 stays 1.0, and 0 or a negative value gives 0.6.
    val raw = configService.getConfig().vinRate
    return when {
        raw <= 0 -> 0.6
        raw > 1 -> raw / 100.0
        else -> raw.toDouble()
    }
}
