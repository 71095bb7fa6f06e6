/*
 * Draws the payee and date strip under a sale or refund sub-item, with a date picker that opens
 * below it when asked. A tap on the payee half only reports the row index through
 * onPayPersonClick. A tap on the date first calls onPayDatePick with an empty date as a yes/no
 * query, then closes the keyboard and shows the picker. A confirmed date is reduced to zero-padded
 * yyyy-MM-dd and passed to the same callback. The picker's visibility is the only state shared
 * across these steps; each selector also keeps its own short pressed highlight.
 */
package cn.valrorio.book.pages.book.car.sale.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.common.components.DatePickerSingle
import cn.valrorio.common.components.DatePickerSingleResult
import cn.valrorio.common.components.Icon
import cn.valrorio.common.models.BillSaleSubItem
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.utils.DateUtils
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni

import coil.compose.AsyncImage

import java.util.Calendar
import java.util.Date

import kotlinx.coroutines.delay

@Composable
/**
 * 销售/退货行底部的收付款人与日期区域。
 *
 * 打开日期选择前先以空日期询问 onPayDatePick 是否允许；选中的日期规范化为 yyyy-MM-dd 后再回传。
 */
fun ChildPerson(
  item: BillSaleSubItem = BillSaleSubItem(),
  index: Int = 0,
  isRefund: Boolean = false,
  onPayPersonClick: (index: Int) -> Unit = {},
  onPayDatePick: (index: Int, date: String) -> Boolean = { _, _ ->
    true
  }
) {
  // Keyed on itemId and index, so a composition slot that now shows a different row starts with
  // the picker closed.
  val isDatePickerVisiable = remember(item.itemId, index) {
    mutableStateOf(value = false)
  }
  val lineColor = colorResource(id = R.color.color_FFFFFF)
  // Only the text before the first space is shown, so a receiptDate carrying a time shows just its
  // date part; an empty receiptDate gives an empty label.
  val selectedDate = item.receiptDate.split(" ").firstOrNull().orEmpty()
  val appendServiceHeight = 28.dp

  Column(
    modifier = Modifier.fillMaxWidth()
  ) {
    Row(
      modifier = Modifier
        .fillMaxWidth()
        .height(appendServiceHeight)
        .drawBehind {
          // Drawing at height minus half the stroke keeps the whole 0.5dp line inside the row
          // instead of clipping half of it below the bottom edge.
          val strokeWidth = 0.5f.dp.toPx()
          drawLine(
            color = lineColor,
            start = Offset(x = 0f, y = size.height - strokeWidth / 2),
            end = Offset(x = size.width, y = size.height - strokeWidth / 2),
            strokeWidth = strokeWidth
          )
        },
      verticalAlignment = Alignment.CenterVertically
    ) {
      // Weight 1f gives the payee selector all the width the date selector leaves over.
      ChildPersonPayeeSelector(
        modifier = Modifier
          .weight(weight = 1f)
          .height(height = 28.dp),
        title = if (isRefund) "付款人/日期" else "收款人/日期",
        item = item,
        index = index,
        onPayPersonClick = onPayPersonClick
      )

      ChildPersonDateSelector(
        dateText = selectedDate,
        onClick = {
          openPayDatePicker(
            onPayDatePick = onPayDatePick,
            index = index,
            isDatePickerVisiable = isDatePickerVisiable
          )
        }
      )
    }

    if (isDatePickerVisiable.value) {
      // The picker's last year is the year after the current one, read again on each recomposition
      // while the picker is open.
      val currentYear = Calendar.getInstance().get(Calendar.YEAR)
      DatePickerSingle(
        startYear = 1999,
        endYear = currentYear + 1,
        initialDate = DateUtils.formatDate(Date()),
        dateFormat = "yyyy-MM-dd",
        tip = if (isRefund) "付款日期" else "收款日期",
        onConfirm = { result ->
          onPayDateConfirm(
            onPayDatePick = onPayDatePick,
            index = index,
            result = result
          )
          isDatePickerVisiable.value = false
        },
        onCancel = {
          isDatePickerVisiable.value = false
        }
      )
    }
  }
}

private fun openPayDatePicker(
  onPayDatePick: (index: Int, date: String) -> Boolean,
  index: Int,
  isDatePickerVisiable: MutableState<Boolean>
) {
  // An empty date asks the caller whether picking is allowed; on false the picker stays hidden and
  // the keyboard is left alone.
  if (!onPayDatePick(index, "")) {
    return
  }
  // The keyboard is closed through the global event and also hidden directly before the picker
  // becomes visible.
  EventUtil.fire(
    "keyboard.close.global",
    mapOf<String, Any>()
  )
  Uni.hideKeyboard()
  isDatePickerVisiable.value = true
}

private fun onPayDateConfirm(
  onPayDatePick: (index: Int, date: String) -> Boolean,
  index: Int,
  result: DatePickerSingleResult
) {
  // Text that does not parse gives an empty string, and no callback is made then, so the caller
  // sees an empty date only as the opening query.
  val normalizedDate = normalizeSaleChildPersonDateText(result.date)
  if (normalizedDate.isBlank()) {
    return
  }
  // The returned Boolean is ignored here, because the caller closes the picker either way.
  onPayDatePick(index, normalizedDate)
}

@Composable
private fun ChildPersonPayeeSelector(
  modifier: Modifier = Modifier,
  title: String,
  item: BillSaleSubItem,
  index: Int,
  onPayPersonClick: (index: Int) -> Unit
) {
  // The avatar needs both a name and a portrait; whitespace-only values count as missing.
  val hasSelectedPayee = hasSaleChildPersonPayeePortrait(item = item)
  val interactionSource = remember {
    MutableInteractionSource()
  }
  val isPressed by interactionSource.collectIsPressedAsState()
  // isPressed alone can drop back before a quick tap is ever drawn, so this flag forces the
  // highlight on. Resetting it to false restarts the effect, which then does nothing.
  val manualPressed = remember {
    mutableStateOf(value = false)
  }

  // Keep the pressed background briefly visible after a tap
  LaunchedEffect(manualPressed.value) {
    if (manualPressed.value) {
      delay(100L)
      manualPressed.value = false
    }
  }

  Row(
    modifier = modifier
      .background(
        color = if (isPressed || manualPressed.value) {
          colorResource(id = R.color.color_pressed)
        } else {
          Color.Transparent
        }
      )
      .clickable(
        interactionSource = interactionSource,
        indication = null
      ) {
        // The highlight is switched on before the callback, so it shows even if the callback opens
        // other UI.
        manualPressed.value = true
        onPayPersonClick(index)
      }
      .padding(start = 15.dp),
    verticalAlignment = Alignment.CenterVertically
  ) {
    Text(
      text = title,
      color = colorResource(id = R.color.color_606060),
      fontSize = getDisplayService().getFontSize(size = 14f).sp
    )
    Spacer(modifier = Modifier.weight(weight = 1f))
    Row(
      verticalAlignment = Alignment.CenterVertically
    ) {
      if (hasSelectedPayee) {
        AsyncImage(
          model = item.payee.portrait,
          contentDescription = null,
          contentScale = ContentScale.Crop,
          modifier = Modifier
            .size(size = 22.dp)
            .clip(shape = CircleShape)
            .border(
              width = 0.5.dp,
              color = colorResource(id = R.color.color_DCDCDC),
              shape = CircleShape
            )
        )
      }
      Text(
        text = item.payee.name,
        modifier = Modifier.widthIn(max = if (hasSelectedPayee) 55.dp else 75.dp),
        color = if (item.payee.name.isBlank()) {
          colorResource(id = R.color.color_8B8B8B)
        } else {
          colorResource(id = R.color.color_333333)
        },
        fontSize = getDisplayService().getFontSize(size = 14f).sp,
        textAlign = TextAlign.End,
        lineHeight = getDisplayService().getFontSize(size = 16f).sp,
        overflow = TextOverflow.Ellipsis,
        softWrap = false,
        maxLines = 1,
        fontWeight = FontWeight.Bold
      )
      Icon(
        symbol = "\ueab5",
        iconSize = 13f,
        iconColor = colorResource(id = R.color.color_8B8B8B),
        modifier = Modifier.padding(
          start = 5.dp,
          end = 5.dp
        )
      )
    }
  }
}

@Composable
private fun ChildPersonDateSelector(
  dateText: String,
  onClick: () -> Unit
) {
  val interactionSource = remember {
    MutableInteractionSource()
  }
  val isPressed by interactionSource.collectIsPressedAsState()
  // This uses the same delayed highlight as the payee selector, with its own state, so the two
  // halves light up independently.
  val manualPressed = remember {
    mutableStateOf(value = false)
  }

  // Keep the pressed background briefly visible after a tap
  LaunchedEffect(manualPressed.value) {
    if (manualPressed.value) {
      delay(100L)
      manualPressed.value = false
    }
  }

  Row(
    modifier = Modifier
      .height(height = 28.dp)
      .background(
        color = if (isPressed || manualPressed.value) {
          colorResource(id = R.color.color_pressed)
        } else {
          Color.Transparent
        },
        shape = RoundedCornerShape(
          topStart = 3.dp,
          topEnd = 0.dp,
          bottomEnd = 0.dp,
          bottomStart = 3.dp
        )
      )
      .clickable(
        interactionSource = interactionSource,
        indication = null
      ) {
        manualPressed.value = true
        onClick()
      },
    verticalAlignment = Alignment.CenterVertically
  ) {
    Text(
      text = dateText,
      modifier = Modifier
        .padding(start = 5.dp),
      color = colorResource(id = R.color.color_333333),
      fontSize = getDisplayService().getFontSize(size = 14f).sp,
      lineHeight = getDisplayService().getFontSize(size = 16f).sp,
      softWrap = false,
      maxLines = 1,
      fontWeight = FontWeight.Bold
    )
    Icon(
      symbol = "\ueab5",
      iconSize = 13f,
      iconColor = colorResource(id = R.color.color_8B8B8B),
      modifier = Modifier.padding(
        start = 5.dp,
        end = 15.dp
      )
    )
  }
}

/**
 * A portrait URL alone is not enough; a blank name suppresses the avatar.
 */
private fun hasSaleChildPersonPayeePortrait(item: BillSaleSubItem): Boolean {
  return item.payee.name.trim().isNotEmpty() && item.payee.portrait.trim().isNotEmpty()
}

private fun normalizeSaleChildPersonDateText(dateText: String): String {
  // Slashes become dashes and any time part after a space is dropped. For example, input with
  // month "3", day "5" and a trailing time keeps only the date, which later becomes "-03-05".
  val datePart = dateText.trim()
    .replace("/", "-")
    .split(" ")
    .firstOrNull()
    .orEmpty()
  // Anything other than exactly four year digits and one or two month and day digits gives an
  // empty string.
  val matchResult = Regex(pattern = "^(\\d{4})-(\\d{1,2})-(\\d{1,2})$")
    .matchEntire(input = datePart)
    ?: return ""
  val year = matchResult.groupValues.getOrNull(1)?.toIntOrNull() ?: return ""
  val month = matchResult.groupValues.getOrNull(2)?.toIntOrNull() ?: return ""
  val day = matchResult.groupValues.getOrNull(3)?.toIntOrNull() ?: return ""
  // Only the numeric ranges are checked, so the day is compared with 1..31 regardless of the
  // month.
  if (month !in 1..12 || day !in 1..31) {
    return ""
  }
  // The year matched four digits, so its padding leaves it unchanged; month and day are padded to
  // two digits.
  return "${year.toString().padStart(4, '0')}-${month.toString().padStart(2, '0')}-${day.toString().padStart(2, '0')}"
}
