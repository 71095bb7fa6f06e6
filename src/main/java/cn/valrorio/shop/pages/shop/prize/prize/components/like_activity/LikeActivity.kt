/*
 * Renders an editable form for a like-count prize activity and exposes its actions to an outer
 * screen. A remembered LikeActivityState holds the form: the page loads it once on entry and
 * disposes it when the effect ends. In between, LikeActivityController's getData, handleSubmit,
 * handleShare and preview slots are filled with lambdas that call the matching state methods.
 * Tapping the count row or the end-time row hands the keyboard or date-picker controller to the
 * state, and the remarks field writes back through patchForm. Below the UI, helpers coerce loosely
 * typed response values (maps, JSON text, JSONObject, JSONArray, numbers, strings) and compare
 * date-time strings.
 */
package cn.valrorio.shop.pages.shop.prize.prize.components.like_activity

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.common.components.DateTimePicker
import cn.valrorio.common.components.DateTimePickerController
import cn.valrorio.common.components.Keyboard
import cn.valrorio.common.components.KeyboardController
import cn.valrorio.common.components.ShareDrawer
import cn.valrorio.common.components.ShareDrawerController
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.utils.Uni
import cn.valrorio.shop.R

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

private const val WEBPAGE_ROUTE = "pages/common/webpage/webpage"

private const val IDCARD_ROUTE = "pages/payment/idcard/idcard"

private const val SMS_OMIT_ROUTE = "pages/payment/sms/omit"

/**
 * Route-level entry that forwards only the back and navigate callbacks, so LikeActivity runs with
 * its default remembered controller, a no-op onSaved, and its own share scope and drawer.
 */
@Composable
fun ShopPrizeComponentsLikeActivityPage(
  params: Map<String, Any?> = emptyMap(),
  onBack: () -> Unit = {},
  onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
  LikeActivity(
    onBack = onBack,
    onNavigate = onNavigate,
  )
}

/**
 * When parentShareDrawerController and parentShareScope are given, sharing goes through the
 * enclosing screen's drawer and scope, and this page draws no ShareDrawer of its own.
 */
@Composable
fun LikeActivity(
  controller: LikeActivityController = remember { LikeActivityController() },
  onSaved: () -> Unit = {},
  onBack: () -> Unit = {},
  onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
  parentShareDrawerController: ShareDrawerController? = null,
  parentShareScope: CoroutineScope? = null,
  modifier: Modifier = Modifier,
) {
  val state = remember { LikeActivityState() }
  val scope = rememberCoroutineScope()
  // Share work is launched in the parent scope when one is supplied, otherwise in this
  // composable's own scope.
  val shareScope = parentShareScope ?: scope
  val focusManager = LocalFocusManager.current
  val keyboardController = remember { KeyboardController() }
  val dateTimePickerController = remember { DateTimePickerController() }
  val localShareDrawerController = remember { ShareDrawerController() }
  // The local controller is still remembered when a parent one is supplied, but it is only used,
  // and only drawn, when the parent one is null.
  val shareDrawerController = parentShareDrawerController ?: localShareDrawerController
  // Remembered per focus manager so the same lambda instance is passed on each recomposition; it
  // clears Compose focus first, then calls Uni.hideKeyboard.
  val closeKeyboard = remember(focusManager) {
    {
      focusManager.clearFocus()
      Uni.hideKeyboard()
    }
  }

  // The Unit key makes this load run once each time the page enters composition, not on every
  // recomposition.
  LaunchedEffect(Unit) {
    state.initData()
  }

  // Every captured value is a key, so the controller lambdas are rebuilt whenever any of them
  // changes and never hold a stale scope or callback; any key change also runs onDispose, so
  // state.dispose() runs before the new lambdas are set.
  DisposableEffect(controller, state, scope, shareScope, shareDrawerController, onSaved, onBack, onNavigate) {
    // A reload requested from outside relaunches initData in the local scope.
    controller.getData = {
      scope.launch {
        state.initData()
      }
    }
    // With a callback the save returns at once after it; without one a success toast is shown and
    // the page goes back.
    controller.handleSubmit = { onSubmitted ->
      scope.launch {
        state.handleSubmit(onSubmitted, onSaved, onBack)
      }
    }
    // Runs without launching here; the chosen share scope is passed so the state can launch its
    // own work there.
    controller.handleShare = {
      state.handleShare(
        scope = shareScope,
        shareDrawerController = shareDrawerController,
        onNavigate = onNavigate,
      )
    }
    // Preview always uses the local scope, even when a parent share scope exists.
    controller.preview = {
      state.preview(
        scope = scope,
        onNavigate = onNavigate,
      )
    }
    onDispose {
      state.dispose()
    }
  }

  // The Box stacks its children in declaration order, so the picker, keyboard and drawer are drawn
  // over the form column.
  Box(
    modifier = modifier
      .fillMaxSize()
      .background(colorResource(R.color.color_F0F0F0)),
  ) {
    Column(
      modifier = Modifier
        .fillMaxSize()
        .background(colorResource(R.color.color_F0F0F0)),
    ) {
      // weight(1f) gives this column all height left in the outer column, and verticalScroll lets
      // the form scroll within it.
      Column(
        modifier = Modifier
          .fillMaxWidth()
          .weight(1f)
          .verticalScroll(rememberScrollState())
          .background(colorResource(R.color.color_F0F0F0)),
        horizontalAlignment = Alignment.Start,
      ) {
        // Shows the stored count text as is; the tap hands the keyboard controller and
        // closeKeyboard to the state, which opens the numeric keyboard.
        LikeActivityCountRow(state.myForm.likeCount) {
          state.openLikeCountKeyboard(
            keyboardController = keyboardController,
            closeKeyboard = closeKeyboard,
          )
        }

        LikeActivityDivider()

        // An empty followDate shows the placeholder; the tap passes the date-time picker
        // controller to the state.
        LikeActivityEndTimeRow(state.followDate) {
          state.openDatePicker(
            dateTimePickerController = dateTimePickerController,
            closeKeyboard = closeKeyboard,
          )
        }

        LikeActivitySpacer(5)

        // take(500) truncates typed or pasted text to 500 characters instead of rejecting the
        // edit.
        LikeActivityRemarks(
          value = state.myForm.remarks,
          onValueChange = { state.patchForm(LikeActivityFormPatch(remarks = it.take(500))) },
        )

        LikeActivityTips()

        // Adds 200dp of scrollable space below the tips.
        Spacer(
          modifier = Modifier
            .fillMaxWidth()
            .height(200.dp)
            .background(colorResource(R.color.color_F0F0F0)),
        )
      }
    }
    DateTimePicker(controller = dateTimePickerController)
    Keyboard(controller = keyboardController)
    // With a parent controller present, shares go to the parent's drawer, so drawing a second
    // drawer here is skipped.
    if (parentShareDrawerController == null) {
      ShareDrawer(controller = shareDrawerController)
    }
  }
}

/**
 * The whole 55dp row is clickable; the value sits centered and ellipsized in a 110dp rounded box
 * followed by a fixed unit label.
 */
@Composable
private fun LikeActivityCountRow(
  value: String,
  onClick: () -> Unit,
) {
  Row(
    modifier = Modifier
      .fillMaxWidth()
      .height(55.dp)
      .background(colorResource(R.color.color_FFFFFF))
      .clickable(onClick = onClick)
      .padding(horizontal = 15.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Text(
      text = "设置点赞达标数",
      modifier = Modifier.weight(1f),
      color = colorResource(R.color.color_000000),
      fontSize = getDisplayService().getFontSize(14F).sp,
      overflow = TextOverflow.Ellipsis,
      maxLines = 1,
    )
    Row(
      modifier = Modifier
        .width(110.dp)
        .height(35.dp)
        .background(colorResource(R.color.color_F0F0F0), RoundedCornerShape(4.dp))
        .padding(horizontal = 5.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      Text(
        text = value,
        modifier = Modifier.weight(1f),
        color = colorResource(R.color.color_000000),
        fontSize = getDisplayService().getFontSize(14F).sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
      )
      Text(
        text = "个赞",
        modifier = Modifier.padding(start = 10.dp),
        color = colorResource(R.color.color_000000),
        fontSize = getDisplayService().getFontSize(14F).sp,
        maxLines = 1,
      )
    }
  }
}

@Composable
private fun LikeActivityEndTimeRow(
  followDate: String,
  onClick: () -> Unit,
) {
  Row(
    modifier = Modifier
      .fillMaxWidth()
      .height(45.dp)
      .background(colorResource(R.color.color_FFFFFF))
      .clickable(onClick = onClick)
      .padding(horizontal = 15.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Text(
      text = "设置本次点赞活动结束时间",
      modifier = Modifier.weight(1f),
      color = colorResource(R.color.color_C40000),
      fontSize = getDisplayService().getFontSize(14F).sp,
      overflow = TextOverflow.Ellipsis,
      maxLines = 1,
    )
    Row(
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // hasDate switches the text, its color and weight, and the arrow drawable together.
      val hasDate = followDate.isNotEmpty()
      Text(
        text = followDate.ifEmpty { "请选择" },
        color = colorResource(if (hasDate) R.color.color_C40000 else R.color.color_A9A9A9),
        fontSize = getDisplayService().getFontSize(13F).sp,
        fontWeight = if (hasDate) FontWeight.Bold else FontWeight.Normal,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
      )
      // The arrow image is rotated by -90 degrees to point sideways; its 11x7dp size is set before
      // the rotation.
      Image(
        painter = painterResource(
          id = if (hasDate) R.drawable.arrow_black else R.drawable.arrow,
        ),
        contentDescription = null,
        modifier = Modifier
          .padding(start = 10.dp)
          .width(11.dp)
          .height(7.dp)
          .rotate(-90f),
      )
    }
  }
}

/**
 * A labelled multi-line text field; the placeholder logic depends on the value passed in, not on
 * the field's internal state.
 */
@Composable
private fun LikeActivityRemarks(
  value: String,
  onValueChange: (String) -> Unit,
) {
  Column(
    modifier = Modifier
      .fillMaxWidth()
      .background(colorResource(R.color.color_FFFFFF)),
    horizontalAlignment = Alignment.Start,
  ) {
    Row(
      modifier = Modifier
        .fillMaxWidth()
        .padding(start = 15.dp, top = 10.dp, end = 15.dp, bottom = 7.5.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      Text(
        text = "活动备注",
        color = colorResource(R.color.color_000000),
        fontSize = getDisplayService().getFontSize(14F).sp,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
      )
      Text(
        text = "(仅内部查看)",
        modifier = Modifier.padding(start = 7.5.dp),
        color = colorResource(R.color.color_A9A9A9),
        fontSize = getDisplayService().getFontSize(13F).sp,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
      )
    }
    // The padding before background gives the outer margin, the padding after it the inner spacing
    // inside the rounded box.
    Box(
      modifier = Modifier
        .fillMaxWidth()
        .padding(start = 15.dp, top = 0.dp, end = 15.dp, bottom = 10.dp)
        .background(colorResource(R.color.color_F0F0F0), RoundedCornerShape(2.5.dp))
        .padding(8.dp)
        .heightIn(min = 50.dp),
    ) {
      BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier
          .fillMaxWidth()
          .heightIn(min = 50.dp),
        textStyle = TextStyle(
          color = colorResource(R.color.color_000000),
          fontSize = getDisplayService().getFontSize(13F).sp,
          lineHeight = getDisplayService().getFontSize(15F).sp,
        ),
        decorationBox = { innerTextField ->
          Box(modifier = Modifier.fillMaxWidth()) {
            // The placeholder and innerTextField share one Box, so the hint sits under the cursor
            // only while value is empty.
            if (value.isEmpty()) {
              Text(
                text = "填写备注",
                color = colorResource(R.color.color_A9A9A9),
                fontSize = getDisplayService().getFontSize(13F).sp,
                lineHeight = getDisplayService().getFontSize(15F).sp,
              )
            }
            innerTextField()
          }
        },
      )
    }
  }
}

@Composable
private fun LikeActivityTips() {
  Column(
    modifier = Modifier
      .fillMaxWidth()
      .height(75.dp)
      .background(colorResource(R.color.color_F0F0F0))
      .padding(start = 15.dp, top = 7.5.dp, end = 15.dp, bottom = 7.5.dp),
    horizontalAlignment = Alignment.Start,
  ) {
    Text(
      text = "温馨提示：分享给参与活动的点赞人，该点赞人也可以在微信上继续转发给他的朋友帮他点赞，系统会自动记录总点赞数。",
      color = colorResource(R.color.color_8B8B8B),
      fontSize = getDisplayService().getFontSize(14F).sp,
      lineHeight = getDisplayService().getFontSize(18F).sp,
    )
  }
}

@Composable
private fun LikeActivityDivider() {
  HorizontalDivider(
    modifier = Modifier.padding(start = 15.dp),
    thickness = 0.5.dp,
    color = colorResource(R.color.color_DCDCDC),
  )
}

@Composable
private fun LikeActivitySpacer(height: Int) {
  Spacer(
    modifier = Modifier
      .fillMaxWidth()
      .height(height.dp)
      .background(colorResource(R.color.color_F0F0F0)),
  )
}

/**
 * Strictly later: equal instants give false, and so does a failure to parse either side; a
 * date-only right value parses as midnight, so any left time on that same day after midnight
 * counts as after it.
 */
internal fun isAfterDateTime(left: String, right: String): Boolean {
  val firstTime = parseDateTime(left)?.time ?: return false
  val secondTime = parseDateTime(right)?.time ?: return false
  return firstTime > secondTime
}

private fun parseDateTime(value: String): Date? {
  // Slashes become dashes, so both separators are accepted by the dash-based patterns below.
  val text = value.trim().replace("/", "-")
  if (text.isEmpty()) return null
  // Longest pattern first matters: SimpleDateFormat.parse(String) may stop before the end of the
  // text, so trying the date-only pattern first would read a full timestamp as midnight.
  val patterns = listOf("yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd")
  patterns.forEach { pattern ->
    try {
      // A new formatter is built for each attempt, so no formatter instance is shared between
      // calls.
      val formatter = SimpleDateFormat(pattern, Locale.getDefault())
      // Non-lenient parsing throws on out-of-range fields such as month 13, rather than rolling
      // them into the next year.
      formatter.isLenient = false
      // forEach is inline, so this return leaves parseDateTime itself with the first successful
      // parse.
      return formatter.parse(text)
    } catch (error: Exception) {
      // Try next format.
    }
  }
  return null
}

/**
 * Prefers "code" and falls back to "status", then 0; for example a map holding only status "200"
 * gives asInt(null, 200), and "200" parses as 200.0, so the result is 200.
 */
internal fun Map<String, Any?>.responseCode(): Int {
  return this["code"].asInt(this["status"].asInt())
}

/**
 * Unwraps up to four nested "data" keys, stopping at the first node that is not a map or lacks the
 * key; for example a map whose data is a map whose data is a list gives that list. The node is
 * returned as stored, so JSON text is returned unparsed.
 */
internal fun Any?.extractDataNode(): Any? {
  var node = this
  repeat(4) {
    val map = node.asMap()
    if (map == null || !map.containsKey("data")) {
      return node
    }
    node = map["data"]
  }
  return node
}

/**
 * Only strings whose trimmed text starts with "{" or "[" are parsed; invalid JSON, other strings
 * and non-strings come back as the original value.
 */
internal fun Any?.parseJsonValue(): Any? {
  if (this !is String) return this
  val text = this.trim()
  if (text.isEmpty() || (!text.startsWith("{") && !text.startsWith("["))) {
    return this
  }
  return try {
    if (text.startsWith("{")) JSONObject(text) else JSONArray(text)
  } catch (error: Exception) {
    this
  }
}

/**
 * The cast is unchecked, so keys of a plain Map are not verified to be strings; a JSONObject is
 * copied one level deep, and nested objects, arrays and JSONObject.NULL values stay as they are.
 */
@Suppress("UNCHECKED_CAST")
internal fun Any?.asMap(): Map<String, Any?>? {
  return when (val parsed = parseJsonValue()) {
    is Map<*, *> -> parsed as Map<String, Any?>
    is JSONObject -> {
      val result = mutableMapOf<String, Any?>()
      val keys = parsed.keys()
      while (keys.hasNext()) {
        val key = keys.next()
        result[key] = parsed.opt(key)
      }
      result
    }
    else -> null
  }
}

/**
 * A JSONArray is copied by index with opt; any value that is neither a list nor an array becomes
 * an empty list.
 */
internal fun Any?.asValueList(): List<Any?> {
  return when (val parsed = parseJsonValue()) {
    is List<*> -> parsed
    is JSONArray -> (0 until parsed.length()).map { parsed.opt(it) }
    else -> emptyList()
  }
}

/**
 * Null and JSONObject.NULL give the default, and so do maps and lists, which are not turned into
 * text.
 */
internal fun Any?.asString(defaultValue: String = ""): String {
  return when (this) {
    null, JSONObject.NULL -> defaultValue
    is String -> this
    is Number -> this.toString()
    is Boolean -> this.toString()
    else -> defaultValue
  }
}

/**
 * Fractions are truncated toward zero, so the string "12.9" gives 12; a Long outside the Int range
 * wraps under toInt; a non-numeric string gives the default.
 */
internal fun Any?.asInt(defaultValue: Int = 0): Int {
  return when (this) {
    is Int -> this
    is Long -> this.toInt()
    is Double -> this.toInt()
    is Float -> this.toInt()
    is Number -> this.toInt()
    is String -> this.toDoubleOrNull()?.toInt() ?: defaultValue
    else -> defaultValue
  }
}

/**
 * Strings go through Double, so "1e3" gives 1000, and fractional parts are dropped.
 */
internal fun Any?.asLong(defaultValue: Long = 0L): Long {
  return when (this) {
    is Int -> this.toLong()
    is Long -> this
    is Double -> this.toLong()
    is Float -> this.toLong()
    is Number -> this.toLong()
    is String -> this.toDoubleOrNull()?.toLong() ?: defaultValue
    else -> defaultValue
  }
}

/**
 * Numbers are truncated first, so 0.5 is false; strings are trimmed and lowercased with
 * Locale.ROOT, and only the listed tokens, including 是 and 否, are recognized, with anything else
 * giving the default.
 */
private fun Any?.asBoolean(defaultValue: Boolean = false): Boolean {
  return when (this) {
    is Boolean -> this
    is Number -> this.toInt() != 0
    is String -> when (this.trim().lowercase(Locale.ROOT)) {
      "1", "true", "y", "yes", "是" -> true
      "0", "false", "n", "no", "否" -> false
      else -> defaultValue
    }
    else -> defaultValue
  }
}
