/*
 * Shows a tappable car-label row on the bill-creation page and gets a new label back from a
 * separate page through an event callback. CarLabel checks three permission flags to decide
 * whether a tap is allowed. An allowed tap registers a one-shot EventUtil listener under a
 * timestamp-based id and records it in the file-level pendingCarLabelListener. It then navigates
 * to CAR_LABEL_ROUTE, passing that id and the current values. When the event fires, asCarLabelMap
 * and asCarLabelString normalise the payload into local state and onCarLabelChange.
 * CarLabelContent only draws the row and divider and reports clicks.
 */
package cn.valrorio.book.pages.book.car.create.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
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
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.book.services.BillService
import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.utils.EventUtil
import org.json.JSONObject

private const val CAR_LABEL_ROUTE = "pages/book/car/car-label/car-label"

// The callbackId and listenerId still waiting for a result; a later click removes it first.
private var pendingCarLabelListener: Pair<String, String>? = null

/**
 * Each default reads the shared BillService bill, so a bare CarLabel() both reads and writes that
 * bill, and callers can override any single piece.
 */
@Composable
fun CarLabel(
    billService: BillService = BillService.getInstance(),
    modifier: Modifier = Modifier,
    carLabel: String = billService.bill.carLabel,
    carLabelIds: String = billService.bill.carLabelIds,
    billId: Long = billService.bill.billId,
    closed: Boolean = billService.bill.closed,
    canModifyBasicInfo: Boolean = billService.canModifyBasicInfo(),
    canModifyInfo: Boolean = billService.canModifyInfo(),
    overviewAuth: Boolean = billService.overviewAuth(),
    target: Map<String, Any?>? = billService.targetParams(),
    onNavigate: (route: String, params: Map<String, Any?>) -> Unit = { _, _ -> },
    onCarLabelChange: (carLabel: String, carLabelIds: String) -> Unit = { nextCarLabel, nextCarLabelIds ->
        if (billService.bill.carLabel != nextCarLabel || billService.bill.carLabelIds != nextCarLabelIds) {
            // Writes and marks the bill modified only when either value differs, so picking the
            // same label again leaves the bill unmodified.
            billService.bill.carLabel = nextCarLabel
            billService.bill.carLabelIds = nextCarLabelIds
            billService.markModified()
        }
    },
    onPermissionDenied: () -> Unit = { billService.showReadonlyTip() },
) {
    // One false flag is enough to disable the row; with canModifyBasicInfo and canModifyInfo true
    // but overviewAuth false, disabled is true and a tap only calls onPermissionDenied.
    val disabled = !(canModifyBasicInfo && canModifyInfo && overviewAuth)
    // The listener can fire long after the click, so it calls through these holders to reach the
    // latest callbacks rather than the ones captured at click time.
    val currentCarLabel = rememberUpdatedState(onCarLabelChange)
    val currentNavigate = rememberUpdatedState(onNavigate)
    // Keyed on the incoming value, so a new carLabel from the parent resets the local copy;
    // otherwise it keeps what the callback wrote, and the row updates even if the parent never
    // passes the value back.
    var currentCarLabelValue by remember(carLabel) { mutableStateOf(carLabel) }
    var currentCarLabelIdsValue by remember(carLabelIds) { mutableStateOf(carLabelIds) }

    CarLabelContent(
        modifier = modifier,
        carLabel = currentCarLabelValue,
        onClick = {
            if (disabled) {
                onPermissionDenied()
                return@CarLabelContent
            }

            pendingCarLabelListener?.let { (pendingId, pendingListenerId) -> EventUtil.off(pendingId, pendingListenerId) }
            val callbackId = "car_create_carLabel_cb_${System.currentTimeMillis()}"
            var listenerId = ""
            listenerId = EventUtil.on(callbackId) { value ->
                val result = value.asCarLabelMap().orEmpty()
                // The newer key wins and the older label or labelIds key is only a fallback;
                // {"label":"A","carLabel":null} yields "A", and a payload that is missing or
                // unparsable yields "" for both.
                val nextCarLabel = result["carLabel"].asCarLabelString(result["label"].asCarLabelString())
                val nextCarLabelIds = result["carLabelIds"].asCarLabelString(result["labelIds"].asCarLabelString())
                // Local state is set before the change callback, so the row shows the new label
                // without waiting on the parent.
                currentCarLabelValue = nextCarLabel
                currentCarLabelIdsValue = nextCarLabelIds
                currentCarLabel.value(nextCarLabel, nextCarLabelIds)
                // Self-removal uses the captured listenerId, which already holds on()'s return
                // value by the time the event runs.
                EventUtil.off(callbackId, listenerId)
                // The slot is file-level and shared by every CarLabel. A tap removes whatever
                // listener it holds before registering a new one, so it is cleared here only if it
                // still names this callback.
                if (pendingCarLabelListener?.first == callbackId) pendingCarLabelListener = null
            }
            pendingCarLabelListener = callbackId to listenerId

            val params = mutableMapOf<String, Any?>(
                "event" to callbackId,
                "callbackId" to callbackId,
                "billId" to billId,
                "carLabel" to currentCarLabelValue,
                "carLabelIds" to currentCarLabelIdsValue,
                "closed" to closed,
            )
            target?.let {
                // target is added only when non-null, so otherwise the key is absent rather than
                // mapped to null.
                params["target"] = it
            }
            currentNavigate.value(CAR_LABEL_ROUTE, params)
        },
    )
}

@Composable
private fun CarLabelContent(
    modifier: Modifier,
    carLabel: String,
    onClick: () -> Unit,
) {
    // The clickable and the pressed-state collector share one interaction source, and indication
    // is null, so the pressed background colour is the row's only touch feedback.
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedWithQuickTapAsState()

    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF)),
    ) {
        // A blank or whitespace-only label shows the placeholder text in grey at normal weight;
        // any other label is shown in bold black.
        val displayText = if (carLabel.isBlank()) "未标记" else carLabel
        // The minimum height goes through the display service's font-size scaling of 41, so the
        // row grows with the text size.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = getDisplayService().getFontSize(41f).dp)
                .background(
                    colorResource(if (pressed) R.color.color_pressed else R.color.color_FFFFFF)
                )
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    onClick = onClick,
                )
                .padding(start = 15.dp, end = 13.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "车辆标签",
                color = colorResource(R.color.color_000000),
                fontSize = getDisplayService().getFontSize(14f).sp,
                fontWeight = FontWeight.Normal,
            )
            // weight(1f) gives the value all width left between caption and icon, end-aligned on
            // one line with an ellipsis.
            Text(
                text = displayText,
                modifier = Modifier.weight(1f),
                color = colorResource(
                    if (carLabel.isBlank()) {
                        R.color.color_A9A9A9
                    } else {
                        R.color.color_000000
                    }
                ),
                fontSize = getDisplayService().getFontSize(16f).sp,
                fontWeight = if (carLabel.isBlank()) FontWeight.Normal else FontWeight.Bold,
                textAlign = TextAlign.End,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Icon(
                "\ueac3",
                14f,
                colorResource(R.color.color_8B8B8B),
                modifier = Modifier.padding(start = 5.dp),
            )
        }

        // A 0.5dp divider inset 15dp on each side, drawn under the row.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 15.dp, end = 15.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(0.5.dp)
                    .background(colorResource(R.color.color_F0F0F0)),
            )
        }
    }
}

// Accepts a Map, a JSONObject or a JSON string; anything else yields null.
private fun Any?.asCarLabelMap(): Map<String, Any?>? = when (this) {
    is Map<*, *> -> entries.associate { (key, value) -> key.toString() to value }
    is JSONObject -> {
        // A LinkedHashMap keeps JSONObject key order, and opt stores JSON nulls as
        // JSONObject.NULL, which asCarLabelString then treats like a missing value.
        val map = linkedMapOf<String, Any?>()
        keys().forEach { key -> map[key] = opt(key) }
        map
    }
    is String -> runCatching { JSONObject(this).asCarLabelMap() }.getOrNull()
    else -> null
}

/**
 * Numbers and booleans are stringified, so 12 gives "12" and true gives "true"; null,
 * JSONObject.NULL, lists and maps give defaultValue.
 */
private fun Any?.asCarLabelString(defaultValue: String = ""): String {
    if (this == null || this == JSONObject.NULL) return defaultValue
    return when (this) {
        is String -> this
        is Number, is Boolean -> toString()
        else -> defaultValue
    }
}
