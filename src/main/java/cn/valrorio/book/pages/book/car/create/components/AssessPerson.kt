/*
 * Shows the assessor and assessment date row of the car bill creation form and lets the user
 * change both. Picking a person registers a one-shot EventUtil listener under a timestamped event
 * name, then navigates to the selector route with that name. When the event fires, the picked
 * person is written into local state and into BillService.bill, and the listener removes itself. A
 * file-level map of listeners that have not fired lets each new opening drop stale ones first.
 * Payload helpers turn a Map or JSONObject into strings and longs, and display helpers supply
 * fallback names and dates.
 */
package cn.valrorio.book.pages.book.car.create.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.book.services.BillService
import cn.valrorio.common.components.DatePickerSingle
import cn.valrorio.common.components.DatePickerSingleResult
import cn.valrorio.common.models.PersonInfo
import cn.valrorio.common.services.getBookService
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.services.getUserService
import cn.valrorio.common.utils.EventUtil

import java.time.LocalDate
import java.time.format.DateTimeFormatter

import org.json.JSONObject

/**
 * Route handed to onNavigate as the selector screen to open.
 */
private const val ASSESS_PERSON_SELECTOR_ROUTE = "pages/book/common/selector/selector"

/**
 * ISO_LOCAL_DATE prints year-month-day joined by hyphens, the same layout as the "yyyy-MM-dd"
 * format given to DatePickerSingle.
 */
private val assessPersonDateFormatter: DateTimeFormatter = DateTimeFormatter.ISO_LOCAL_DATE

// Handlers still registered for selector openings that have not delivered, keyed by event name
private val pendingAssessPersonCallbacks = mutableMapOf<String, String>()

/**
 * Defaults read from the BillService instance's bill, so callers may pass nothing; the person
 * arguments only seed local state.
 */
@Composable
fun AssessPerson(
    billService: BillService = BillService.getInstance(),
    assessDate: String = billService.bill.assessDate,
    assessPerson: String = billService.bill.assessPerson,
    assessPersonInfo: PersonInfo? = billService.bill.assessPersonInfo,
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
    onModified: () -> Unit = {},
    onAssessDatePick: (() -> Unit)? = null,
    onAssessDateChange: (String) -> Unit = { billService.bill.assessDate = it },
) {
    var showDatePicker by remember { mutableStateOf(false) }
    // Keyed on the argument, so a new value from the caller resets the state; between such changes
    // the selector callback overwrites it.
    var assessPersonState by remember(assessPerson) { mutableStateOf(assessPerson) }
    var personInfoState by remember(assessPersonInfo) { mutableStateOf(assessPersonInfo) }
    // Also keyed on the current user's nickname and portrait, because resolution falls back to the
    // user when no person is set.
    val displayInfo = remember(
        assessPersonState,
        personInfoState,
        getUserService().user.nickname,
        getUserService().user.portraitUrl
    ) {
        resolveAssessPersonDisplayInfo(assessPersonState, personInfoState)
    }
    // Recomputed on every recomposition; a blank bill date shows today.
    val displayDate = resolveAssessDateText(assessDate)

    // Opens the person selector and applies the picked person when its callback event fires
    fun openAssessPersonSelector() {
        // Both checks must pass; otherwise only the readonly tip appears and no listener is
        // registered.
        if (!billService.overviewAuth() || !billService.canModifyBasicInfo()) {
            billService.showReadonlyTip()
        } else {
            // Drops listeners from earlier openings that never delivered, so only the newest
            // opening can write to the bill.
            pendingAssessPersonCallbacks.forEach { (event, id) -> EventUtil.off(event, id) }
            pendingAssessPersonCallbacks.clear()
            // The millisecond timestamp gives each opening its own event name.
            val callbackEvent = "car_create_assessPerson_cb_${System.currentTimeMillis()}"
            // Declared before registration so the lambda can capture it and later unregister
            // itself with the returned id.
            var callbackId = ""
            callbackId = EventUtil.on(callbackEvent) { data ->
                val dataMap = asAssessPersonMap(data)
                // A missing or unparseable userId becomes 0.
                val userId = asAssessPersonLong(dataMap["userId"], 0L)
                // The "portrait" key wins; "portraitUrl" is used only when "portrait" is null,
                // absent or of another type.
                val portrait = asAssessPersonString(
                    dataMap["portrait"],
                    asAssessPersonString(dataMap["portraitUrl"])
                )
                val name = asAssessPersonString(dataMap["name"])
                val nextInfo = PersonInfo(
                    name = name,
                    portrait = portrait,
                    userId = userId
                )
                // Updating both states recomputes displayInfo, so the picked name shows at once.
                personInfoState = nextInfo
                assessPersonState = nextInfo.name
                // The bill's info object, id and name are set together from one PersonInfo so they
                // stay consistent, then marked modified before the caller is told.
                billService.bill.assessPersonInfo = nextInfo
                billService.bill.assessId = nextInfo.userId
                billService.bill.assessPerson = nextInfo.name
                billService.markModified()
                onModified()
                // Self-removal after the first delivery makes the listener fire at most once.
                EventUtil.off(callbackEvent, callbackId)
                pendingAssessPersonCallbacks.remove(callbackEvent)
            }
            // Recorded so a later opening can unregister it if this one never delivers.
            pendingAssessPersonCallbacks[callbackEvent] = callbackId
            // The item uses the displayed name, so with no person chosen it carries the current
            // user's nickname alongside userId 0.
            onNavigate(
                ASSESS_PERSON_SELECTOR_ROUTE,
                mapOf(
                    "title" to "选择评估人",
                    "event" to callbackEvent,
                    "callbackId" to callbackEvent,
                    "bookId" to getBookService().bookId,
                    "item" to mapOf(
                        "name" to displayInfo.name,
                        "userId" to (personInfoState?.userId ?: 0L),
                        "portrait" to (personInfoState?.portrait ?: "")
                    ),
                    "isCustom" to false
                )
            )
        }
    }

    // When a pick handler is supplied, the built-in picker is never shown.
    val openDatePicker = remember(onAssessDatePick) {
        {
            if (onAssessDatePick != null) {
                onAssessDatePick()
            } else {
                showDatePicker = true
            }
        }
    }

    // A blank trimmed result leaves the date unchanged but still closes the picker.
    val handleDateConfirm = remember(onAssessDateChange) {
        { result: DatePickerSingleResult ->
            val finalDate = result.date.trim()
            if (finalDate.isNotBlank()) {
                onAssessDateChange(finalDate)
            }
            showDatePicker = false
        }
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(color = colorResource(R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = getDisplayService().getFontSize(41f).dp)
                .padding(start = 15.dp, end = 15.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "评估人/日期",
                color = colorResource(R.color.color_000000),
                fontSize = getDisplayService().getFontSize(14f).sp,
                fontWeight = FontWeight.Normal
            )
            // The name is drawn bold only when it is non-blank.
            PersonDateContent(
                displayInfo.name,
                displayInfo.portrait,
                displayDate,
                ::openAssessPersonSelector,
                openDatePicker,
                modifier = Modifier
                    .weight(1f)
                    .height(40.dp),
                nameFontWeight = if (displayInfo.name.isBlank()) FontWeight.Normal else FontWeight.Bold,
                personEndPadding = 5.dp
            )
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 15.dp, end = 15.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // Thin divider inset by the row's 15dp side padding.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(0.5.dp)
                    .background(color = colorResource(R.color.color_F0F0F0))
            )
        }
    }

    // Starts from displayDate, so a blank bill date opens on today.
    if (showDatePicker) {
        DatePickerSingle(
            value = displayDate,
            dateFormat = "yyyy-MM-dd",
            onConfirm = remember(handleDateConfirm) { { handleDateConfirm(it) } },
            onHide = remember { { showDatePicker = false } }
        )
    }
}

// Normalizes a selector callback payload into a string-keyed map
private fun asAssessPersonMap(value: Any?): Map<String, Any?> {
    // Map keys pass through toString; JSONObject values come from opt and may be JSONObject.NULL;
    // any other input yields an empty map, so every field falls to its default.
    return when (value) {
        is Map<*, *> -> value.entries.associate { entry -> entry.key.toString() to entry.value }
        is JSONObject -> value.keys().asSequence().associateWith { key -> value.opt(key) }
        else -> emptyMap()
    }
}

/**
 * JSONObject.NULL counts as missing; a Number such as 12 becomes "12"; other types return the
 * default.
 */
private fun asAssessPersonString(value: Any?, defaultValue: String = ""): String {
    return when (value) {
        null, JSONObject.NULL -> defaultValue
        is String -> value
        is Number, is Boolean -> value.toString()
        else -> defaultValue
    }
}

/**
 * "42" gives 42, "abc" gives the default, and 3.9 gives 3 because toLong truncates.
 */
private fun asAssessPersonLong(value: Any?, defaultValue: Long = 0L): Long {
    return when (value) {
        is Number -> value.toLong()
        is String -> value.toLongOrNull() ?: defaultValue
        else -> defaultValue
    }
}

// Prefers the picked person's name, then the stored name, then the current user
private fun resolveAssessPersonDisplayInfo(
    assessPerson: String,
    assessPersonInfo: PersonInfo?
): AssessPersonDisplayInfo {
    // A picked name wins over the stored name; the portrait comes from the info in both of the
    // first two branches and is empty when the info is null.
    val finalName = assessPersonInfo?.name?.trim().orEmpty()
    val finalAssessPerson = assessPerson.trim()
    val finalPortrait = assessPersonInfo?.portrait?.trim().orEmpty()
    if (finalName.isNotBlank()) {
        return AssessPersonDisplayInfo(finalName, finalPortrait)
    }
    if (finalAssessPerson.isNotBlank()) {
        return AssessPersonDisplayInfo(finalAssessPerson, finalPortrait)
    }
    // Runtime user info is preferred over the stored user.
    val runtimeInfo = getUserService().getRuntimeUserInfo() ?: getUserService().user
    return AssessPersonDisplayInfo(
        name = runtimeInfo.nickname.trim(),
        portrait = runtimeInfo.portraitUrl.trim()
    )
}

// Keeps only the date part of the value, defaulting to today when blank
private fun resolveAssessDateText(value: String): String {
    val raw = value.trim()
    val finalDate = raw.ifBlank {
        LocalDate.now().format(assessPersonDateFormatter)
    }
    // Keeps the text before the first space, so a date followed by a time keeps only the date;
    // non-blank input is not otherwise checked.
    return finalDate.split(" ").firstOrNull().orEmpty()
}
