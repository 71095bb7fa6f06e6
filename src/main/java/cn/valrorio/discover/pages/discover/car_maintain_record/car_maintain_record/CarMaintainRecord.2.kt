package cn.valrorio.discover.pages.discover.car_maintain_record.car_maintain_record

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
import androidx.compose.runtime.Composable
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

@Composable
private fun CarMaintainRecordScreen(
  params: Map<String, Any?>,
  onBack: () -> Unit,
  onNavigate: (String, Map<String, Any?>) -> Unit,
) {
  val scope = rememberCoroutineScope()
  val lifecycleOwner = LocalLifecycleOwner.current
  // The key joins the page name, user id, bookId and event with "|", so saved return state is kept
  // apart per user, book and event, and a change in params yields a new key.
  val navigationMemoryKey = remember(params) {
    listOf(
      "discover-car-maintain-record",
      userService.getUser().userId,
      params["bookId"].asLong(),
      params["event"].asText(),
    ).joinToString("|")
  }
  // A null result means no saved state, and every field below falls back to its default. An entry
  // of another type under this key would make the cast throw.
  val restoredSnapshot = remember(navigationMemoryKey) {
    PageReturnStateStore.take(navigationMemoryKey) as MaintainRecordReturnSnapshot?
  }
  val scrollState = rememberScrollState(restoredSnapshot?.scrollPosition ?: 0)

  // Keyed state resets to the new snapshot or to defaults whenever the key changes.
  var recordStatus by remember(navigationMemoryKey) {
    mutableStateOf(restoredSnapshot?.recordStatus ?: MaintainRecordStatus())
  }
  var pkg by remember(navigationMemoryKey) { mutableStateOf(restoredSnapshot?.pkg ?: MaintainRecordPkg()) }
  var price by remember(navigationMemoryKey) { mutableFloatStateOf(restoredSnapshot?.price ?: 0f) }
  var board by remember(navigationMemoryKey) {
    mutableStateOf(restoredSnapshot?.board ?: configService.getConfig().maintainRecordBoard)
  }
  var drivingLicense by remember(navigationMemoryKey) { mutableStateOf(restoredSnapshot?.drivingLicense ?: "") }
  var vin by remember(navigationMemoryKey) { mutableStateOf(restoredSnapshot?.vin ?: "") }
  var licenseVin by remember(navigationMemoryKey) { mutableStateOf(restoredSnapshot?.licenseVin ?: "") }
  var licensePlate by remember(navigationMemoryKey) { mutableStateOf(restoredSnapshot?.licensePlate ?: "") }
  var carOwner by remember(navigationMemoryKey) { mutableStateOf(restoredSnapshot?.carOwner ?: "") }
  var carOwnerId by remember(navigationMemoryKey) { mutableStateOf(restoredSnapshot?.carOwnerId ?: "") }
  var licenseInfo by remember(navigationMemoryKey) { mutableStateOf(restoredSnapshot?.licenseInfo ?: "") }
  var agree by remember(navigationMemoryKey) { mutableStateOf(restoredSnapshot?.userIsAgree ?: false) }
  var rotate by remember(navigationMemoryKey) { mutableFloatStateOf(restoredSnapshot?.rotateAngle ?: 0f) }
  // Starts as true so an untouched VIN field is not flagged as invalid.
  var vinVerify by remember(navigationMemoryKey) { mutableStateOf(restoredSnapshot?.isVinVerify ?: true) }
  var vinKeyboardVisible by remember(navigationMemoryKey) { mutableStateOf(restoredSnapshot?.showVinKeyboard ?: false) }
  var vinKeyboardCursorVisible by remember(navigationMemoryKey) { mutableStateOf(restoredSnapshot?.isCursor ?: false) }
  // Not keyed and not restored, so a recreated screen always starts with submission enabled.
  var loading by remember { mutableStateOf(false) }
  var payItems by remember(navigationMemoryKey) {
    mutableStateOf(restoredSnapshot?.payItems ?: emptyList<MaintainRecordPayItem>())
  }
  var privilegeProject by remember(navigationMemoryKey) {
    mutableStateOf(restoredSnapshot?.hasVipDiscount ?: false)
  }
  var privilegeProjectLoading by remember(navigationMemoryKey) {
    mutableStateOf(restoredSnapshot?.privilegeLoaded ?: false)
  }
  var event by remember(navigationMemoryKey) {
    mutableStateOf(restoredSnapshot?.eventName ?: params["event"].asText())
  }
  var vinHistory by remember(navigationMemoryKey) {
    mutableStateOf(restoredSnapshot?.vinHistory ?: emptyList<VinHistoryRow>())
  }

  // These values are never saved in the snapshot and start fresh on every composition.
  var order by remember { mutableStateOf("待付款") }
  var orderInfo by remember { mutableStateOf(MaintainRecordOrder()) }
  var orderNo by remember { mutableStateOf("") }
  var showPayDialog by remember { mutableStateOf(false) }
  var agreeShakeTick by remember { mutableIntStateOf(0) }
  var payShakeTick by remember { mutableIntStateOf(0) }
  var isLoading by remember { mutableStateOf(false) }
  var lastRecordRefreshAt by remember { mutableLongStateOf(0L) }

  // The flag drops to false while the board is re-read and rises to true afterwards, so the
  // VIN-fill shake only applies once a reload has finished.
  fun reloadData() {
    scope.launch {
      privilegeProjectLoading = false
      board = configService.getConfig().maintainRecordBoard
      privilegeProjectLoading = true
    }
  }

  PromptBlockEffect(owner = rememberPromptBlockOwner("discover-car-maintain-record"), enabled = true, content = "维保记录查询页面")

  // Each tick flips the target between 0dp and 10dp. Tick 1 moves to 10dp and tick 2 moves back to
  // 0dp, each over 90ms, so every failed check produces a visible jolt.
  val shakeOffset by animateDpAsState(
    targetValue = if (agreeShakeTick % 2 == 0) 0.dp else 10.dp,
    animationSpec = tween(durationMillis = 90),
    label = "maintainRecordAgreeShake",
  )
  val vinShakeOffset by animateDpAsState(
    targetValue = if (payShakeTick % 2 == 0) 0.dp else 10.dp,
    animationSpec = tween(durationMillis = 90),
    label = "maintainRecordVinShake",
  )

  LaunchedEffect(params) {
    // The route prefill applies only on a fresh entry, so restored edits are not overwritten. The
    // board reload runs in both cases.
    if (restoredSnapshot == null) {
      event = params["event"].asText()
      val prefillValues = applyRoutePrefill(params)
      if (prefillValues != null) {
        drivingLicense = prefillValues.drivingLicense
        vin = prefillValues.vin
        // On a fresh entry, licenseVin starts equal to the prefilled VIN.
        licenseVin = prefillValues.vin
        licensePlate = prefillValues.licensePlate
        carOwner = prefillValues.carOwner
        carOwnerId = prefillValues.carOwnerId
        licenseInfo = prefillValues.licenseInfo
      }
    }
    reloadData()
  }

  // When normalization changes the value, it is written back and this effect restarts with the
  // normalized VIN. Only that stable value is verified. normalizeVin must give the same result
  // when applied twice, or this effect keeps restarting.
  LaunchedEffect(vin) {
    val normalizedVinValue = normalizeVin(vin)
    if (normalizedVinValue != vin) {
      vin = normalizedVinValue
      return@LaunchedEffect
    }
    vinVerify = verifyMaintainRecordVin(normalizedVinValue)
  }

  DisposableEffect(Unit) {
    onDispose {
      lastRecordRefreshAt = 0L
      isLoading = false
    }
  }

  // An observer added to a lifecycle that is already resumed receives ON_RESUME straight away.
  // Each later return to this screen reloads the board and clears loading, which re-enables
  // submission after the order page.
  DisposableEffect(lifecycleOwner) {
    val observer = LifecycleEventObserver { _, lifecycleEvent ->
      if (lifecycleEvent == Lifecycle.Event.ON_RESUME) {
        reloadData()
        loading = false
      }
    }
    lifecycleOwner.lifecycle.addObserver(observer)
    onDispose {
      lifecycleOwner.lifecycle.removeObserver(observer)
    }
  }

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
        backgroundColor = colorResource(R.color.color_F0F0F0),
        titleColor = colorResource(R.color.color_000000),
        iconColor = colorResource(R.color.color_000000),
        onBack = {
          onBack()
        },
      )

      Column(
        modifier = Modifier
          .fillMaxWidth()
          .weight(1f)
          .verticalScroll(scrollState)
          .padding(horizontal = 15.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
      ) {
        if (board.isNotBlank()) BoardCard(board = board, modifier = Modifier.padding(top = 8.dp))

        RecordStatusCard(
          status = recordStatus,
          modifier = Modifier.padding(top = 10.dp, bottom = 15.dp),
          isLoading = isLoading,
        ) {
          // Taps are ignored while the record status is loading.
          if (!isLoading) {
            onNavigate("services/car_maintain_record/car_record", mapOf("vin" to vin, "vrn" to drivingLicense, "licenseVin" to licenseVin))
          }
        }

        QueryCard(
          vrn = drivingLicense,
          vin = vin,
          licensePlate = licensePlate,
          ownerName = carOwner,
          idCard = carOwnerId,
          acceptTerms = agree,
          vinVerified = vinVerify,
          rotateAngle = rotate,
          packageCount = pkg.count,
          price = price.toDouble(),
          vinFillShake = privilegeProjectLoading && pkg.count == 0 && !privilegeProject,
          isLoading = loading,
          agreeShakeOffset = shakeOffset,
          vinShakeOffset = vinShakeOffset,
          onLicenseQuery = {
            val plate = drivingLicense
            scope.launch {
              // The callback overwrites vin and licenseVin together, so both hold the looked-up
              // VIN.
              vinLicense(plate) { datas ->
                vin = datas.vin ?: ""
                licenseVin = datas.vin ?: ""
                licensePlate = datas.plate_number ?: ""
                carOwner = datas.name ?: ""
                carOwnerId = datas.customer_no ?: ""
                licenseInfo = datas.extend_info ?: ""
              }
            }
          },
          onClear = {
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
            if (normalizeLicense(drivingLicense).isNotEmpty()) {
              // The VIN keyboard opens only once a plate has been entered.
              vinKeyboardVisible = true
              vinKeyboardCursorVisible = false
            }
          },
          onLicensePlateChange = { licensePlate = it },
          onOwnerNameChange = { carOwner = it },
          onIdCardChange = { carOwnerId = it },
          onAgreeClick = { agree = !agree },
          onAgreementClick = {
            onNavigate("services/car_maintain_record/agreement", emptyMap())
          },
          onPackageClick = {
            onNavigate("services/car_maintain_record/package", mapOf("count" to pkg.count))
          },
          onAgree = {
            vinKeyboardVisible = false
            if (!loading) {
              // The checks run in order and stop at the first failure, which shows a single
              // message: agreement, then plate, then the VIN, then the owner fields.
              scope.launch {
                if (!agree) {
                  agreeShakeTick += 1
                  showMessage("请先阅读用户协议与隐私协议")
                } else if (normalizeLicense(drivingLicense).isEmpty()) {
                  showMessage("请输入车牌号")
                } else {
                  val normalized = normalizeVin(vin)
                  when {
                    // A failed verification is reported before the empty and length checks.
                    !vinVerify -> {
                      payShakeTick += 1
                      showMessage("请输入正确车架号")
                    }
                    normalizeVin(vin).isEmpty() -> {
                      payShakeTick += 1
                      showMessage("车架号不能为空")
                    }
                    // A normalized VIN with fewer than 17 characters is rejected.
                    normalized.length < 17 -> {
                      payShakeTick += 1
                      showMessage("车架号不能少于17位")
                    }
                    carOwner.isBlank() -> {
                      payShakeTick += 1
                      showMessage("车主姓名不能为空")
                    }
                    carOwnerId.isBlank() -> {
                      payShakeTick += 1
                      showMessage("车主身份号不能为空")
                    }
                    licenseInfo.isBlank() -> {
                      payShakeTick += 1
                      showMessage("行驶证信息不能为空")
                    }
                    else -> {
                      // Set before navigating so repeated taps cannot open the order page twice.
                      // It is cleared by ON_RESUME on return.
                      loading = true
                      onNavigate(
                        "services/car_maintain_record/order_confirm",
                        mapOf(
                          "licensePlate" to drivingLicense,
                          "vin" to vin,
                          "licenseVin" to licenseVin,
                          "name" to carOwner,
                          "idNumber" to carOwnerId,
                          "licenseInfo" to licenseInfo,
                          "event" to event,
                          "record" to recordStatus,
                          "price" to price,
                        ),
                      )
                    }
                  }
                }
              }
            }
          },
        )

        QueryNoticeCard(modifier = Modifier.padding(top = 15.dp, bottom = 30.dp)) {
          onNavigate("services/car_maintain_record/notice", emptyMap())
        }
      }
    }

    // The keyboard is declared after the Column inside the Box, so it draws above the page
    // content. Closing it through onVisibleChange or onResult also hides the cursor.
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
