/*
 * A Compose form row for entering a record's address. It has a tappable province/city line that
 * opens a location picker, and a multi-line detail field capped at ADDRESS_MAX_LENGTH characters.
 * Local state mirrors the passed doc, and every edit goes through updateDoc. Province and city can
 * arrive in three ways: a one-time current-location lookup while province is blank, a sticky event
 * read when the listener effect starts, and later events on the same key. The navigation call
 * hands that event key to the picker route, which ties the picker's result to the listener.
 */
package cn.valrorio.book.pages.book.manage.contacts.record.create.components.Address

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.common.components.Icon
import cn.valrorio.common.models.AddressLocationParam
import cn.valrorio.common.models.AddressRouteParams
import cn.valrorio.common.models.RecordAddressDoc
import cn.valrorio.common.services.GetCurrentLocationOptions
import cn.valrorio.common.services.LocationService
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni

import org.json.JSONObject

private const val LOCATION_ROUTE = "pages/common/location/location"
/**
 * The same key goes into the route params given to the picker and into the sticky read and
 * subscription below, so all three must stay in step.
 */
private const val LOCATION_EVENT_KEY = "doc.location"
/**
 * Applied with take, which truncates rather than rejects: a 350-character paste keeps its first
 * 300 characters.
 */
private const val ADDRESS_MAX_LENGTH = 300

/**
 * onDocChange fires on every edit. onAutomaticLocationChange fires only after the location lookup
 * fills province and city, and only after updateDoc has already sent onDocChange for the same
 * values.
 */
@Composable
fun RecordCreateAddress(
    bookId: Long = 0L,
    doc: RecordAddressDoc = RecordAddressDoc(),
    onDocChange: (RecordAddressDoc) -> Unit = {},
    onAutomaticLocationChange: (RecordAddressDoc) -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    val focusManager = LocalFocusManager.current
    // Remembered so getInstance is called once per composition, not on every recomposition.
    val locationService = remember { LocationService.getInstance() }
    val dividerColor = colorResource(R.color.color_DCDCDC)
    val titleColor = colorResource(R.color.color_000000)
    val valueColor = colorResource(R.color.color_000000)
    val placeholderColor = colorResource(R.color.color_8B8B8B)
    val iconColor = colorResource(R.color.color_606060)
    val inputBg = colorResource(R.color.color_F0F0F0)
    // Shared with the outer clickable, which has indication = null, so tapping blank parts of the
    // row shows no ripple.
    val interactionSource = remember { MutableInteractionSource() }
    // Keyed on doc: a different doc instance starts fresh holders seeded from it, while the same
    // instance keeps the edited values.
    var province by remember(doc) { mutableStateOf(doc.province) }
    var city by remember(doc) { mutableStateOf(doc.city) }
    var address by remember(doc) { mutableStateOf(doc.address) }
    // This is the single write path. It updates local state, mutates the caller's doc in place,
    // and then reports a fresh copy. Because the caller's doc is mutated, a parent that re-passes
    // the same instance does not re-key the remember and LaunchedEffect calls. The callback is read
    // through currentOnDocChange, so the doc-keyed listener below calls the latest one.
    val currentOnDocChange = rememberUpdatedState(onDocChange)
    fun updateDoc(
        nextProvince: String = province,
        nextCity: String = city,
        nextAddress: String = address
    ) {
        province = nextProvince
        city = nextCity
        address = nextAddress
        doc.province = nextProvince
        doc.city = nextCity
        doc.address = nextAddress
        currentOnDocChange.value(RecordAddressDoc(nextProvince, nextCity, nextAddress))
    }
    // Runs after the first composition and again whenever a different doc instance is passed,
    // copying that doc's three fields into local state.
    LaunchedEffect(doc) {
        province = doc.province
        city = doc.city
        address = doc.address
    }
    // Prefill province and city from the current location while none is chosen yet
    LaunchedEffect(Unit) {
        // Keyed on Unit, so the lookup runs once while this composable stays in the composition,
        // and only if province was blank when it started.
        if (province.isNotBlank()) return@LaunchedEffect
        // An exception from getCurrentLocation is caught here, and the fields are then left as
        // they were.
        runCatching {
            locationService.getCurrentLocation(
                GetCurrentLocationOptions(
                    tag = "record_create_address"
                )
            )
        }.onSuccess { locationInfo ->
            if (locationInfo.province.isBlank() || locationInfo.city.isBlank() || province.isNotBlank()) return@onSuccess
            updateDoc(
                nextProvince = locationInfo.province,
                nextCity = locationInfo.city
            )
            // The current address is passed along, so the report carries the whole doc, not just
            // the located part.
            onAutomaticLocationChange(RecordAddressDoc(locationInfo.province, locationInfo.city, address))
        }
    }
    DisposableEffect(doc) {
        // The DisposableEffect is keyed on doc, so this closure is rebuilt whenever a new doc
        // instance brings new state holders. It reads province and city through the delegated
        // state, which means it sees their latest values for the current doc.
        fun consumeLocationEvent(value: Any?) {
            // A payload that asMap cannot turn into a map, such as null or a malformed string, is
            // ignored.
            val data = value.asMap() ?: return
            // Passing the current value as the default means a missing or blank key keeps what is
            // already set. For example, {"city":"X"} with province "A" yields "A" and "X".
            val nextProvince = data["province"].asText(province)
            val nextCity = data["city"].asText(city)
            // Both values can only be blank here when the payload had neither key and the current
            // province and city are also blank.
            if (nextProvince.isBlank() && nextCity.isBlank()) {
                return
            }
            updateDoc(
                nextProvince = nextProvince.ifBlank { province },
                nextCity = nextCity.ifBlank { city }
            )
        }
        // Reading the sticky value first picks up a result posted while no listener was
        // subscribed. The live subscription then handles later posts.
        consumeLocationEvent(EventUtil.consumeSticky(LOCATION_EVENT_KEY))
        val subscriptionId = EventUtil.on(LOCATION_EVENT_KEY) { payload ->
            consumeLocationEvent(payload)
        }
        // Unsubscribing by id means that a new doc, which reruns this effect, replaces the
        // listener instead of adding a second one.
        onDispose {
            EventUtil.off(LOCATION_EVENT_KEY, subscriptionId)
        }
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .drawBehind {
                // The line is raised by half its width so the whole 0.5dp stroke stays inside the
                // row's bottom edge.
                val strokeWidth = 0.5.dp.toPx()
                drawLine(
                    color = dividerColor,
                    start = Offset(0f, size.height - strokeWidth / 2f),
                    end = Offset(size.width, size.height - strokeWidth / 2f),
                    strokeWidth = strokeWidth
                )
            }
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = {
                    focusManager.clearFocus()
                    Uni.hideKeyboard()
                }
            )
            .padding(vertical = 10.dp),
        verticalAlignment = Alignment.Top
    ) {
        Text(
            modifier = Modifier.padding(top = 6.5.dp),
            text = "个人住址",
            fontSize = getDisplayService().getFontSize(15f).sp,
            color = titleColor,
            lineHeight = getDisplayService().getFontSize(16f).sp
        )
        Column(
            modifier = Modifier
                .padding(start = 15.dp)
                .weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.End
        ) {
            // The current province and city go to the picker as its starting location, together
            // with the event key it should post the chosen result to.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(30.dp)
                    .clickable(
                        onClick = {
                            focusManager.clearFocus()
                            Uni.hideKeyboard()
                            onNavigate(
                                LOCATION_ROUTE,
                                AddressRouteParams(
                                    event = LOCATION_EVENT_KEY,
                                    location = AddressLocationParam(province, city)
                                ).toRouteMap()
                            )
                        }
                    )
                    .padding(start = 7.5.dp),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // With province "A" and city "A" the label is "A", and with "A" and "B" it is
                // "A-B". A blank province gives "" and the placeholder, whatever city holds.
                val cityLabel = when {
                    province.isBlank() -> ""
                    province == city -> province
                    else -> "$province-$city"
                }
                // weight(1f) keeps room for the arrow icon, so a long label is ellipsized before
                // it pushes the icon out.
                Text(
                    modifier = Modifier
                        .weight(1f)
                        .padding(end = 5.dp),
                    text = cityLabel.ifBlank { "未选择" },
                    fontSize = getDisplayService().getFontSize(15f).sp,
                    color = if (cityLabel.isNotBlank()) valueColor else placeholderColor,
                    fontWeight = if (cityLabel.isNotBlank()) FontWeight.Bold else FontWeight.Normal,
                    textAlign = TextAlign.End,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                Icon(
                    symbol = "\ueab5",
                    iconSize = 11f,
                    iconColor = iconColor
                )
            }
            // The text area truncates the input, and the value is truncated again here before it
            // reaches updateDoc and the doc.
            AddressTextArea(
                value = address,
                onValueChange = { nextValue ->
                    updateDoc(nextAddress = nextValue.take(ADDRESS_MAX_LENGTH))
                },
                placeholderColor = placeholderColor,
                textColor = valueColor,
                cursorColor = valueColor,
                inputBg = inputBg,
                focusManager = focusManager,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 10.dp)
            )
        }
    }
}

/**
 * Stateless: it shows value and only reports edits, so the caller must feed each reported value
 * back in for the text to change.
 */
@Composable
private fun AddressTextArea(
    value: String,
    onValueChange: (String) -> Unit,
    placeholderColor: Color,
    textColor: Color,
    cursorColor: Color,
    inputBg: Color,
    focusManager: FocusManager,
    modifier: Modifier = Modifier
) {
    Box(
        modifier = modifier
            .heightIn(min = 60.dp)
            .background(inputBg, RoundedCornerShape(4.dp))
            .border(0.dp, Color.Transparent, RoundedCornerShape(4.dp))
            .padding(horizontal = 7.5.dp, vertical = 5.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // Each edit is truncated to ADDRESS_MAX_LENGTH before it is passed up.
        BasicTextField(
            value = value,
            onValueChange = { nextValue ->
                onValueChange(nextValue.take(ADDRESS_MAX_LENGTH))
            },
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 50.dp),
            textStyle = TextStyle(
                color = textColor,
                fontSize = getDisplayService().getFontSize(15f).sp,
                lineHeight = getDisplayService().getFontSize(20f).sp
            ),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            singleLine = false,
            cursorBrush = SolidColor(cursorColor),
            decorationBox = { innerTextField ->
                if (value.isBlank()) {
                    Text(
                        text = "详细地址",
                        color = placeholderColor,
                        fontSize = getDisplayService().getFontSize(15f).sp
                    )
                }
                innerTextField()
            }
        )
    }
}

/**
 * Payloads may be a Map (keys become strings), a JSONObject, or a JSON object string. Any other
 * type, or a string that fails to parse, yields null. JSONObject.NULL is a non-null sentinel
 * object, so it is checked for explicitly alongside null.
 */
private fun Any?.asMap(): Map<String, Any?>? {
    if (this == null || this == JSONObject.NULL) return null
    return when (this) {
        is Map<*, *> -> entries.associate { (k, v) -> k.toString() to v }
        is JSONObject -> keys().asSequence().associateWith { key -> opt(key) }
        is String -> runCatching {
            val json = JSONObject(this)
            json.keys().asSequence().associateWith { key -> json.opt(key) }
        }.getOrNull()
        else -> null
    }
}

/**
 * Strings that are blank fall back to defaultValue. Numbers and booleans are turned into text, so
 * 12 becomes "12". Null, JSONObject.NULL and any other type give defaultValue.
 */
private fun Any?.asText(defaultValue: String = ""): String {
    if (this == null || this == JSONObject.NULL) return defaultValue
    return when (this) {
        is String -> this.ifBlank { defaultValue }
        is Number, is Boolean -> this.toString()
        else -> defaultValue
    }
}
