package cn.valrorio.discover.pages.discover.driving_license

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import cn.valrorio.common.components.DatePickerController
import cn.valrorio.common.components.DatePickerMode
import cn.valrorio.common.components.DatePickerOptions
import cn.valrorio.common.components.LabelPickerController
import cn.valrorio.common.components.LabelPickerOptions
import cn.valrorio.common.components.PickerItem
import cn.valrorio.common.constants.BillData
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private fun readNameState(state: MutableState<String>): String = state.value

private fun readInfoState(state: MutableState<DrivingLicenseInfoUi>): DrivingLicenseInfoUi = state.value

private fun readLocationState(state: MutableState<DrivingLicenseLocationUi>): DrivingLicenseLocationUi = state.value

private fun readTitleState(state: MutableState<String>): String = state.value

private fun readEventState(state: MutableState<String>): String = state.value

private fun readTypeState(state: MutableState<String>): String = state.value

private fun readCountState(state: MutableState<Int>): Int = state.value

private fun writeCountState(state: MutableState<Int>, value: Int) { state.value = value }

private fun readFlagState(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlagState(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readEventIdState(state: MutableState<String>): String = state.value

// The event id is captured when the effect starts, so disposal unregisters that id.
private fun disposeEventEffect(
    eventId: MutableState<String>,
    scope: DisposableEffectScope
): DisposableEffectResult {
    val id = readEventIdState(eventId)
    return scope.onDispose {
        // A blank id means no listener is registered, so there is nothing to remove.
        if (id.isNotBlank()) EventUtil.off(id)
    }
}

private fun closeWithDelay(scope: CoroutineScope, onBack: () -> Unit) {
    scope.launch {
        // Waits one second before going back.
        delay(1000)
        onBack()
    }
}

private fun openLocation(
    onNavigate: (String, Map<String, Any?>) -> Unit,
    eventId: MutableState<String>,
    location: MutableState<DrivingLicenseLocationUi>
) {
    Uni.hideKeyboard()
    // Drop any listener left from an earlier open so only one location listener stays registered
    // at a time.
    if (readEventIdState(eventId).isNotBlank()) {
        EventUtil.off(readEventIdState(eventId))
        writeEventIdState(eventId, "")
    }
    // The timestamp suffix gives each open its own event name, so a late reply to an earlier open
    // cannot reach this listener.
    val id = "driving-license.location.${System.currentTimeMillis()}"
    writeEventIdState(eventId, id)
    EventUtil.on(id) { payload ->
        val next = asRecord(payload) ?: return@on
        writeLocationState(location, DrivingLicenseLocationUi(asText(next["province"]), asText(next["city"])))
        // Clear the stored id only if it still names this listener, since a newer open may have
        // replaced it.
        if (readEventIdState(eventId) == id) {
            EventUtil.off(id)
            writeEventIdState(eventId, "")
        }
    }
    onNavigate(
        "pages/common/location/location",
        mapOf(
            "location" to mapOf(
                "province" to readLocationState(location).province,
                "city" to readLocationState(location).city
            ),
            "event" to id
        )
    )
}

private fun openUsePropertyPicker(
    labelPicker: LabelPickerController,
    info: MutableState<DrivingLicenseInfoUi>
) {
    Uni.hideKeyboard()
    val items = BillData.useProperty.map { PickerItem(it.label, it.label) }
    // If the current value matches no label, the picker starts on the first item.
    val index = items.indexOfFirst { it.label == readInfoState(info).useCharacter }.takeIf { it >= 0 } ?: 0
    labelPicker.open(
        LabelPickerOptions(
            options = items,
            selected = listOf(index),
            onConfirm = { result ->
                val label = result.label.trim()
                if (label.isNotBlank()) info.value = info.value.copy(useCharacter = label)
            }
        )
    )
}

private fun openRegisterDatePicker(
    datePicker: DatePickerController,
    info: MutableState<DrivingLicenseInfoUi>
) {
    Uni.hideKeyboard()
    val calendar = Calendar.getInstance()
    // Calendar.MONTH counts from zero, so January gives 0 + 1 = 1, written as "01". The latest
    // selectable date is today.
    val maxDate = "%04d-%02d-%02d".format(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH))
    datePicker.open(
        DatePickerOptions(
            mode = DatePickerMode.YEAR_MONTH_DAY,
            value = normalizeDateText(readInfoState(info).registerDate),
            minDate = "1970-01-01",
            maxDate = maxDate,
            format = "yyyy-MM-dd",
            onConfirm = { result ->
                val label = normalizeDateText(result.label)
                if (label.isNotBlank()) info.value = info.value.copy(registerDate = label)
            }
        )
    )
}

private fun emitAndBack(onBack: () -> Unit, event: MutableState<String>, payload: Map<String, Any?>) {
    // The result is fired only when a caller supplied an event name, but the page always goes
    // back.
    if (readEventState(event).isNotBlank()) EventUtil.fireSticky(readEventState(event), payload)
    onBack()
}

// Routes the recognized payload according to the page type.
private fun finishAction(
    onNavigate: (String, Map<String, Any?>) -> Unit,
    type: MutableState<String>,
    onBack: () -> Unit,
    event: MutableState<String>,
    payload: Map<String, Any?>
) {
    // Any type not listed here is handled like the 记账OCR and 车型OCR types.
    when (readTypeState(type)) {
        "车型OCR2" -> onNavigate(
            "pages/discover/car_details/car_details",
            mapOf("car" to payload["carSystem"], "vin" to asText(asRecord(payload["info"])?.get("vin")), "recognizeData" to payload, "title" to "car")
        )
        "记账OCR" -> emitAndBack(onBack, event, payload)
        "车型OCR" -> emitAndBack(onBack, event, payload)
        "快速上车" -> onNavigate("pages/book/car/create/create", mapOf("recognizeData" to payload, "title" to "录入车辆"))
        else -> emitAndBack(onBack, event, payload)
    }
}
