package cn.valrorio.discover.pages.discover.driving_license

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import cn.valrorio.common.components.DatePickerController
import cn.valrorio.common.components.LabelPickerController
import cn.valrorio.common.components.VinResult
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private val logger = Logger("DrivingLicense")

// skipCheck bypasses the VIN validity check.
private fun submit(
  vinValid: Boolean,
  scope: CoroutineScope,
  dialogOpen: MutableState<Boolean>,
  infoState: MutableState<DrivingLicenseInfoUi>,
  locationState: MutableState<DrivingLicenseLocationUi>,
  imageUrlState: MutableState<String>,
  actionState: MutableState<String>,
  onBack: () -> Unit,
  eventNameState: MutableState<String>,
  onNavigate: (String, Map<String, Any>) -> Unit,
  skipCheck: Boolean = false
) {
  // An invalid VIN stops here with a toast and opens the dialog; submitting from that dialog
  // (onConfirmSubmit) passes skipCheck = true and comes back through this method.
  if (!skipCheck && !vinValid) {
    Uni.showFailToast("车架号错误，请仔细核对")
    setDialogOpen(dialogOpen, true)
    return
  }
  val data = buildRecognizeData(readInfo(infoState), readLocation(locationState), readImageUrl(imageUrlState))
  val info = asRecord(data["info"]) ?: emptyMap()
  // The "违章OCR" action only needs a plate number, so it returns the data to the caller without the
  // car-system query.
  if (readAction(actionState) == "违章OCR") {
    if (asText(info["plateNumber"]).isBlank()) {
      Uni.showFailToast("无法识别车牌号")
      return
    }
    emitAndBack(onBack, eventNameState, data)
    return
  }
  // The outer finally runs finishAction whether the query succeeds, returns a non-200 code or
  // throws. A failed lookup still continues, just without "carSystem".
  scope.launch {
    Uni.showLoading("查询车型...")
    try {
      try {
        val res = withContext(Dispatchers.IO) {
          queryCarSystem(info, data, actionState)
        }
        Uni.hideLoading()
        // "carSystem" is added only when the code is 200 and "data" is a record. Otherwise the
        // payload goes on unchanged.
        if (responseCode(res) == 200) {
          asRecord(res["data"])?.let { data["carSystem"] = parseCarSystemData(it) }
        }
      } catch (e: Exception) {
        // hideLoading is called on both paths, so the loading indicator is cleared even when the
        // query throws.
        Uni.hideLoading()
        logger.error("[DrivingLicense] vin query failed", e.message)
      }
    } finally {
      finishAction(onNavigate, actionState, onBack, eventNameState, data)
    }
  }
}

private fun openMaintain(
  onNavigate: (String, Map<String, Any>) -> Unit,
  imageUrlState: MutableState<String>,
  infoState: MutableState<DrivingLicenseInfoUi>
) {
  onNavigate(
    "pages/discover/car_maintain/car_maintain/car_maintain",
    mapOf(
      "info" to mapOf(
        "drivingLicense" to stripOssProcess(readImageUrl(imageUrlState)),
        "vin" to readInfo(infoState).vin,
        "licensePlate" to readInfo(infoState).plateNumber,
        "carOwner" to readInfo(infoState).owner
      )
    )
  )
}

@Composable
private fun drivingLicenseActions(
  vinValid: Boolean,
  infoState: MutableState<DrivingLicenseInfoUi>,
  locationState: MutableState<DrivingLicenseLocationUi>,
  imageUrlState: MutableState<String>,
  actionState: MutableState<String>,
  eventNameState: MutableState<String>,
  onBack: () -> Unit,
  scope: CoroutineScope,
  onNavigate: (String, Map<String, Any>) -> Unit,
  stepState: MutableState<Int>,
  dialogOpen: MutableState<Boolean>
) {
  DrivingLicenseRightButton(
    { writeStep(stepState, (readStep(stepState) + 1) % 4) },
    {
      submit(
        vinValid,
        scope,
        dialogOpen,
        infoState,
        locationState,
        imageUrlState,
        actionState,
        onBack,
        eventNameState,
        onNavigate
      )
    }
  )
}

private fun onCloseClick(scope: CoroutineScope, onBack: () -> Unit) = closeWithDelay(scope, onBack)

private fun onPlateNumberChanged(
  infoState: MutableState<DrivingLicenseInfoUi>,
  locationState: MutableState<DrivingLicenseLocationUi>,
  value: String
) {
  // The plate is normalized before storing. The location is derived from nextInfo, not by
  // re-reading the state, so it follows the plate just written.
  val nextInfo = readInfo(infoState).copy(plateNumber = normalizePlateNumber(value))
  writeInfo(infoState, nextInfo)
  writeLocation(locationState, processLocationByPlate(nextInfo, readLocation(locationState)))
}

private fun onRegisterDateChanged(infoState: MutableState<DrivingLicenseInfoUi>, value: String) =
  writeInfo(infoState, readInfo(infoState).copy(registerDate = value))

private fun onLocationClick(
  onNavigate: (String, Map<String, Any>) -> Unit,
  imageUrlState: MutableState<String>,
  locationState: MutableState<DrivingLicenseLocationUi>
) = openLocation(onNavigate, imageUrlState, locationState)

private fun onUsePropertyClick(controller: LabelPickerController, infoState: MutableState<DrivingLicenseInfoUi>) =
  openUsePropertyPicker(controller, infoState)

private fun onOpenDialogClick(dialogOpen: MutableState<Boolean>) = setDialogOpen(dialogOpen, true)

private fun onRegisterDateClick(controller: DatePickerController, infoState: MutableState<DrivingLicenseInfoUi>) =
  openRegisterDatePicker(controller, infoState)

private fun onMaintainClick(
  onNavigate: (String, Map<String, Any>) -> Unit,
  imageUrlState: MutableState<String>,
  infoState: MutableState<DrivingLicenseInfoUi>
) = openMaintain(onNavigate, imageUrlState, infoState)

private fun onConfirmSubmit(
  vinValid: Boolean,
  scope: CoroutineScope,
  dialogOpen: MutableState<Boolean>,
  infoState: MutableState<DrivingLicenseInfoUi>,
  locationState: MutableState<DrivingLicenseLocationUi>,
  imageUrlState: MutableState<String>,
  actionState: MutableState<String>,
  onBack: () -> Unit,
  eventNameState: MutableState<String>,
  onNavigate: (String, Map<String, Any>) -> Unit
) = submit(
  vinValid,
  scope,
  dialogOpen,
  infoState,
  locationState,
  imageUrlState,
  actionState,
  onBack,
  eventNameState,
  onNavigate,
  skipCheck = true
)

private fun onSubmitClick(
  vinValid: Boolean,
  scope: CoroutineScope,
  dialogOpen: MutableState<Boolean>,
  infoState: MutableState<DrivingLicenseInfoUi>,
  locationState: MutableState<DrivingLicenseLocationUi>,
  imageUrlState: MutableState<String>,
  actionState: MutableState<String>,
  onBack: () -> Unit,
  eventNameState: MutableState<String>,
  onNavigate: (String, Map<String, Any>) -> Unit
) = submit(vinValid, scope, dialogOpen, infoState, locationState, imageUrlState, actionState, onBack, eventNameState, onNavigate)

private fun onDialogVisibleChanged(dialogOpen: MutableState<Boolean>, visible: Boolean) =
  setDialogOpen(dialogOpen, visible)

private fun onVinInputChanged(infoState: MutableState<DrivingLicenseInfoUi>, value: String) =
  writeInfo(infoState, readInfo(infoState).copy(vin = normalizeVin(value)))

private fun onVinScanned(
  infoState: MutableState<DrivingLicenseInfoUi>,
  dialogOpen: MutableState<Boolean>,
  result: VinResult
) {
  val normalized = normalizeVin(result.vin)
  writeInfo(infoState, readInfo(infoState).copy(vin = normalized))
  // The scanned VIN is written first and then the dialog closes, so the next submit check sees the
  // new value.
  setDialogOpen(dialogOpen, false)
}
