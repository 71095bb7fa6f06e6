/*
 * A gesture-password settings screen where the user taps dots in a 3x3 grid to build an ordered
 * list of numbers from 1 to 9, then presses confirm. The page title picks the flow: set or reset,
 * change, or turn off. Remembered state, keyed on params, holds the tip text, the earlier entries,
 * the taps in progress and the stored record map. On success the record is saved as JSON under a
 * per-user key and the screen pops after a short delay. The reset link opens this same route with
 * the reset title and the current record.
 */
package cn.valrorio.user.pages.user.setting.gesture

import androidx.compose.runtime.setValue
import androidx.compose.runtime.getValue
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.user.pages.user.UserSecondaryButton
import cn.valrorio.user.pages.user.UserSimpleScaffold
import cn.valrorio.user.pages.user.asBooleanValue
import cn.valrorio.user.pages.user.asMapValue
import cn.valrorio.user.pages.user.asTextListValue
import cn.valrorio.user.pages.user.asTextValue
import cn.valrorio.user.pages.user.jsonObjectString
import cn.valrorio.user.pages.user.UserPrimaryColor
import cn.valrorio.user.pages.user.UserTextMutedColor

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun GesturePage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    // Click handlers are not suspending, so this composition-bound scope runs the delayed back
    // navigation.
    val scope = rememberCoroutineScope()
    // The title also selects the confirm branch below, so only exact matches of the listed titles
    // do anything on confirm.
    val title = remember(params) { asTextValue(params["title"], "手势密码").ifBlank { "手势密码" } }
    val userId = remember(params) { userService.getUser().userId }
    // One record per user; for example, userId 42 gives the key "gesture42".
    val storageKey = remember(userId) { "gesture$userId" }
    // The record comes from params when given, otherwise from storage; see resolveGestureData.
    var data by remember(params) { mutableStateOf(resolveGestureData(params["data"], storageKey)) }
    var tip by remember(params) { mutableStateOf(initialGuideText(title)) }
    // An empty list means that step has not been reached yet. Each confirm moves one step forward
    // or resets a step on mismatch.
    var firstPassword by remember(params) { mutableStateOf(emptyList<Int>()) }
    var secondPassword by remember(params) { mutableStateOf(emptyList<Int>()) }
    // A state list, so each tap recomposes the grid highlight.
    val currentPassword = remember(params) { mutableStateListOf<Int>() }

    UserSimpleScaffold(title = title, onBack = onBack, backgroundColor = Color.White) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 30.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Tips matched by isErrorText are drawn in the primary color; every other tip is
            // black.
            Text(
                text = tip,
                color = if (tip.isErrorText()) UserPrimaryColor else Color.Black,
                fontSize = displayService.getFontSize(19f).sp,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(bottom = 25.dp),
            )
            // Duplicate taps are ignored, so each dot appears at most once and tap order forms the
            // password; taps 1, 5, 9, 5 give [1, 5, 9].
            GestureGrid(
                selected = currentPassword.toList(),
                onTap = { value ->
                    if (!currentPassword.contains(value)) currentPassword.add(value)
                },
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
                modifier = Modifier.padding(top = 24.dp),
            ) {
                // Clears only the entry in progress; earlier confirmed steps stay.
                UserSecondaryButton(
                    text = "清除",
                    onClick = { currentPassword.clear() },
                )
                // The entry is copied, then cleared, so the next step starts from an empty grid
                // whatever the outcome.
                UserSecondaryButton(
                    text = "确认",
                    onClick = {
                        val submitted = currentPassword.toList()
                        currentPassword.clear()
                        fun finishBack(delta: Int = 1) {
                            // The 600 ms delay leaves the result tip visible; delta screens are
                            // then popped one onBack call at a time.
                            scope.launch {
                                delay(600)
                                repeat(delta) { onBack() }
                            }
                        }
                        fun save(
                            enabled: Boolean,
                            password: List<Int> = submitted,
                            finger: Boolean = asBooleanValue(data["finger"], false),
                        ) {
                            // Stored record shape: enabled flag, password as a list of Ints, save
                            // time in epoch milliseconds, and the finger flag, which defaults to
                            // its current value.
                            val next = mapOf(
                                "gesture" to enabled,
                                "password" to password,
                                "time" to System.currentTimeMillis(),
                                "finger" to finger,
                            )
                            // The in-memory record is updated as well as storage, so later
                            // confirms on this screen compare against the new value.
                            data = next
                            StorageUtil.getInstance().put(storageKey, jsonObjectString(next))
                        }
                        if (submitted.isEmpty()) return@UserSecondaryButton
                        when (title) {
                            "设置手势密码", "重置手势密码", "手势密码" -> {
                                // The first entry is only remembered; the next confirm must repeat
                                // it exactly, in the same order.
                                if (firstPassword.isEmpty()) {
                                    tip = "请确认手势密码"
                                    firstPassword = submitted
                                } else if (firstPassword == submitted) {
                                    tip = "设置成功"
                                    // A newly set password always turns the finger flag off.
                                    save(true, finger = false)
                                    firstPassword = emptyList()
                                    // The reset flow pops three screens instead of one.
                                    finishBack(if (title == "重置手势密码") 3 else 1)
                                } else {
                                    tip = "两次手势密码不一致"
                                    // On mismatch the whole set flow restarts from the first
                                    // entry.
                                    firstPassword = emptyList()
                                }
                            }
                            "修改手势密码" -> {
                                // The stored password is read as text and parsed back to Ints, and
                                // items that fail to parse are dropped, so it can be compared with
                                // the tapped list.
                                val origin = asTextListValue(data["password"]).mapNotNull { it.toIntOrNull() }
                                // Three steps: verify the old password into firstPassword, take
                                // the new one into secondPassword, then confirm it.
                                if (firstPassword.isEmpty()) {
                                    if (origin == submitted) {
                                        tip = "请设置新手势密码"
                                        firstPassword = submitted
                                    } else {
                                        tip = "手势密码验证错误"
                                    }
                                } else if (secondPassword.isEmpty()) {
                                    // Reaching this branch means the old password was already
                                    // verified.
                                    tip = "请确认手势密码"
                                    secondPassword = submitted
                                } else if (secondPassword == submitted) {
                                    tip = "修改成功"
                                    // The confirmation equals secondPassword, so saving submitted
                                    // stores the new password; the finger flag keeps its stored
                                    // value.
                                    save(true)
                                    secondPassword = emptyList()
                                    finishBack()
                                } else {
                                    tip = "两次手势密码不一致"
                                    // Only the new entry is cleared, so the user re-enters the new
                                    // password without verifying the old one again.
                                    secondPassword = emptyList()
                                }
                            }
                            "关闭手势密码" -> {
                                val origin = asTextListValue(data["password"]).mapNotNull { it.toIntOrNull() }
                                if (origin == submitted) {
                                    tip = "关闭成功"
                                    // Turning off writes a disabled record with an empty password
                                    // and the finger flag off.
                                    save(false, password = emptyList(), finger = false)
                                    finishBack()
                                } else {
                                    tip = "手势密码验证错误"
                                }
                            }
                        }
                    },
                )
            }
            // Set and reset screens show a usage hint; all other titles show a link to reset.
            if (title == "设置手势密码" || title == "重置手势密码") {
                Text(
                    text = "依次点击九宫格圆点后点确认",
                    color = UserTextMutedColor,
                    fontSize = displayService.getFontSize(13f).sp,
                    modifier = Modifier.padding(top = 36.dp),
                )
            } else {
                Text(
                    text = "重置手势密码 >",
                    color = UserPrimaryColor,
                    fontSize = displayService.getFontSize(15f).sp,
                    modifier = Modifier
                        .padding(top = 36.dp)
                        .clickable {
                            // Reopens this page in reset mode and passes the record as a JSON
                            // string, which resolveGestureData parses back into a map.
                            onNavigate(
                                GESTURE_ROUTE,
                                mapOf("title" to "重置手势密码", "data" to jsonObjectString(data)),
                            )
                        },
                )
            }
        }
    }
}

/**
 * Draws nine circular dots in a square area and reports the tapped dot's number; selected dots are
 * filled with the primary color.
 */
@Composable
private fun GestureGrid(selected: List<Int>, onTap: (Int) -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(1f)
            .background(Color.White),
        verticalArrangement = Arrangement.SpaceEvenly,
    ) {
        repeat(3) { row ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top,
            ) {
                // Dots are numbered row by row: row 1, column 2 gives 1 * 3 + 2 + 1 = 6, so values
                // run from 1 to 9.
                repeat(3) { column ->
                    val value = row * 3 + column + 1
                    // The outer circle is the click target at 18% of the row width. The inner box
                    // fills it with grey, or the primary color when the dot is selected.
                    Box(
                        contentAlignment = Alignment.Center,
                        modifier = Modifier
                            .fillMaxWidth(0.18f)
                            .aspectRatio(1f)
                            .clip(CircleShape)
                            .background(if (selected.contains(value)) UserPrimaryColor else Color.Transparent)
                            .clickable { onTap(value) },
                    ) {
                        Box(
                            modifier = Modifier
                                .fillMaxSize()
                                .clip(CircleShape)
                                .background(if (selected.contains(value)) UserPrimaryColor else Color(0xFFEFEFEF)),
                        )
                    }
                }
            }
        }
    }
}

/**
 * Must match the tip strings exactly; any other tip is treated as normal text.
 */
private fun String.isErrorText(): Boolean {
    return this == "请先输入原手势密码" || this == "两次手势密码不一致" || this == "手势密码验证错误"
}

/**
 * Order of sources: a map in params wins, then a non-blank string in params, then the stored
 * string for the key. If none parses to a map, a disabled record with an empty password is used.
 */
private fun resolveGestureData(value: Any?, storageKey: String): Map<String, Any?> {
    asMapValue(value)?.let { return it }
    val text = asTextValue(value).ifBlank { asTextValue(StorageUtil.getInstance().getSync(storageKey, "")) }
    return asMapValue(text) ?: mapOf(
        "gesture" to false,
        "password" to emptyList<Int>(),
        "time" to System.currentTimeMillis(),
        "finger" to false,
    )
}

/**
 * Change and turn-off flows start by asking for the old password; every other title starts by
 * asking for a new one.
 */
private fun initialGuideText(title: String): String {
    return when (title) {
        "关闭手势密码", "修改手势密码" -> "请先输入原手势密码"
        else -> "请设置登录手势密码"
    }
}

/**
 * Route of this page, used when the reset link opens another copy of it.
 */
private const val GESTURE_ROUTE = "pages/user/setting/gesture/gesture"
