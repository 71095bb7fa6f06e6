/*
 * Shows a tappable row for a record's department or position and keeps it in sync with results
 * that come back from a picker page. Tapping clears focus and calls onNavigate with the picker
 * route and a params map that carries the book id, the current value and the event name
 * "doc.department". Results arrive under that event name, either as a sticky value read when the
 * effect starts or through a listener. Each result is normalised by toDepartmentText, copied into
 * local state and the doc, and reported through onDocChange.
 */
package cn.valrorio.book.pages.book.manage.contacts.record.create.components.Department

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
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
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.common.components.Icon
import cn.valrorio.common.models.DepartmentRouteParams
import cn.valrorio.common.models.RecordDepartmentDoc
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni

import org.json.JSONObject

private const val DEPARTMENT_ROUTE = "pages/book/common/department/department"

@Composable
fun RecordCreateDepartment(
  bookId: Long = 0,
  doc: RecordDepartmentDoc = RecordDepartmentDoc(),
  onDocChange: (RecordDepartmentDoc) -> Unit = {},
  onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
  val focusManager = LocalFocusManager.current
  val interactionSource = remember { MutableInteractionSource() }
  val lineColor = colorResource(id = R.color.color_DCDCDC)
  val keyColor = colorResource(id = R.color.color_000000)
  val textColor = colorResource(id = R.color.color_000000)
  val placeholderColor = colorResource(id = R.color.color_8B8B8B)
  val iconColor = colorResource(id = R.color.color_606060)
  // Local display state is keyed on doc, so passing a new doc instance resets it to that doc's
  // department.
  var department by remember(doc) {
    mutableStateOf(
      doc.department
    )
  }

  fun hideKeyboard(focusManager: FocusManager) {
    focusManager.clearFocus()
    Uni.hideKeyboard()
  }

  // Runs once per doc key after composition and copies the doc's department into the local state
  // again.
  LaunchedEffect(doc) {
    department = doc.department
  }

  // Keyed on doc, so the listener is registered again for each new doc instance and removed on dispose.
  // Without the off call, each visit would leave a handler behind that writes to a stale doc.
  // The callback is read through currentOnDocChange, so a new one is called without a new doc.
  val currentOnDocChange = rememberUpdatedState(onDocChange)
  DisposableEffect(doc) {
    // Whatever consumeSticky returns for the same event name is applied before the listener is
    // registered, using the same rules as the listener.
    val sticky = EventUtil.consumeSticky("doc.department")
    if (sticky != null) {
      val next = sticky.toDepartmentText()
      // Blank or unparseable results are ignored, so the current selection stays.
      if (next.isNotBlank()) {
        department = next
        // The doc passed in is changed in place, and the callback gets a new RecordDepartmentDoc
        // built from only the new text.
        doc.department = next
        currentOnDocChange.value(RecordDepartmentDoc(next))
      }
    }
    val id = EventUtil.on("doc.department") { payload ->
      val next = payload.toDepartmentText()
      if (next.isNotBlank()) {
        department = next
        doc.department = next
        currentOnDocChange.value(RecordDepartmentDoc(next))
      }
    }
    onDispose { EventUtil.off("doc.department", id) }
  }

  Row(
    modifier = Modifier
      .fillMaxWidth()
      .height(55.dp)
      .drawBehind {
        // The line is raised by half its width so the whole stroke sits inside the row; at density
        // 2 the stroke is 1px and is centred at height minus 0.5px.
        val stroke = 0.5.dp.toPx()
        drawLine(
          color = lineColor,
          start = Offset(0f, size.height - stroke / 2f),
          end = Offset(size.width, size.height - stroke / 2f),
          strokeWidth = stroke
        )
      }
      .clickable(interactionSource = interactionSource, indication = null) {
        // Focus is cleared before navigating, and the route map carries the event name, which the
        // listener above is subscribed to.
        hideKeyboard(focusManager)
        onNavigate(
          DEPARTMENT_ROUTE,
          DepartmentRouteParams(
            bookId = bookId,
            department = department,
            event = "doc.department"
          ).toRouteMap()
        )
      },
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.Start
  ) {
    Text(
      text = "部门岗位",
      color = keyColor,
      fontSize = getDisplayService().getFontSize(15f).sp
    )

    Row(
      modifier = Modifier.weight(1f),
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.End
    ) {
      val value = department
      // A blank or whitespace-only value shows the grey, normal-weight placeholder instead of bold
      // text.
      val showPlaceholder = value.isBlank()
      Text(
        text = if (showPlaceholder) "未选择" else value,
        modifier = Modifier
          .weight(1f)
          .padding(start = 15.dp, end = 5.dp),
        color = if (showPlaceholder) placeholderColor else textColor,
        fontSize = getDisplayService().getFontSize(15f).sp,
        fontWeight = if (showPlaceholder) FontWeight.Normal else FontWeight.Bold,
        textAlign = TextAlign.End,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1
      )
      Icon(
        symbol = "\ueac3",
        iconSize = 11f,
        iconColor = iconColor
      )
    }
  }
}

/**
 * Turns a result payload into trimmed text, following nested "department" or "value" entries. For
 * example, {"department": " Sales "} gives "Sales", {"value": 3} gives "3", and a List gives "".
 */
private fun Any?.toDepartmentText(): String {
  if (this == null || this == JSONObject.NULL) return ""
  if (this is String) return this.trim()
  if (this is Map<*, *>) {
    val map = this as Map<String, Any?>
    // A missing or null "department" entry falls back to "value", and the fallback value goes
    // through the same rules.
    return (map["department"] ?: map["value"]).toDepartmentText()
  }
  if (this is JSONObject) {
    // JSONObject.NULL counts as missing here, so the lookup falls back to "value" as it does for
    // maps.
    val nested = opt("department").takeUnless { it == JSONObject.NULL }
    return (nested ?: opt("value")).toDepartmentText()
  }
  if (this is Number || this is Boolean) return this.toString()
  return ""
}
