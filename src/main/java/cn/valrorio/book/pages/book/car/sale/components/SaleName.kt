/*
 * Renders a tappable row with a title on the left and a value on the right, plus an optional
 * trailing arrow icon. A tap goes either to a caller-supplied handler or through a chain of
 * permission and state checks. The checks run in a fixed order: refund, overview access (closed,
 * target member, generic), modify rights, pending approval, sale-price page, approved. The first
 * check that matches shows a toast or modal and stops the click. Only when every check passes does
 * the row build a parameter map and pass it, with the picker route, to onNavigate. Every modal in
 * that chain goes through the private confirm helper.
 */
package cn.valrorio.book.pages.book.car.sale.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.utils.Uni

/**
 * Route passed as the first argument to onNavigate, together with the params map built on click.
 */
private const val SALE_NAME_CUSTOM_ITEMS_ROUTE = "pages/book/common/custom/items"

/*
 * Item name row of the car sale form.
 * - Displays a title and value with optional arrow
 * - On click, checks permissions and bill state, then opens the custom income item picker
 */
@Composable
fun SaleName(
  title: String = "",
  value: String = "",
  showArrow: Boolean = true,
  isRefund: Boolean = false,
  customClick: Boolean = false,
  hideSalePriceOption: Boolean = false,
  pageTitle: String = "",
  billType: String = "",
  bookId: Int = 0,
  bookRole: String = "",
  itemId: Int = 0,
  overviewAuth: Boolean = true,
  closed: Boolean = false,
  hasTarget: Boolean = false,
  targetName: String = "",
  canModifyInfo: Boolean = true,
  isAppring: Boolean = false,
  isApprOK: Boolean = false,
  eventName: String = "car-sale.modifyItem",
  onItemClick: () -> Unit = {},
  onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> },
) {
  // Shared with clickable so the pressed state drives the background color. The indication is
  // null, so this color swap is the only press feedback.
  val interactionSource = remember { MutableInteractionSource() }
  val isPressed by interactionSource.collectIsPressedAsState()

  // Read here because colorResource is composable and cannot be called inside the drawBehind
  // lambda.
  val borderColor = colorResource(R.color.color_DCDCDC)

  Row(
    modifier =
      Modifier
        .fillMaxWidth()
        .height(60.dp)
        // making the surface color
        .background(colorResource(id = if (isPressed) R.color.color_pressed else R.color.color_FFFFFF))
        // adding the border
        .drawBehind {
          // Draws across the top edge, since both endpoints sit at y = 0.
          drawLine(
            color = borderColor,
            start = Offset(0f, 0.dp.toPx() / 2),
            end = Offset(size.width, 0.dp.toPx() / 2),
            strokeWidth = 0.dp.toPx(),
          )
        }
        // adding the click behavior
        .clickable(interactionSource = interactionSource, indication = null) {
          // customClick skips every check below, including hiding the keyboard, so callers using
          // it must do their own gating.
          if (customClick) {
            onItemClick()
            return@clickable
          }

          // Runs before any check, so the keyboard is dismissed on blocked paths too.
          Uni.hideKeyboard()

          if (isRefund) {
            Uni.showToast("退款项目，无法修改")
            return@clickable
          }

          // Without overview authorization, the first matching reason picks the message: closed
          // wins over hasTarget, which wins over the generic overview notice. All three end the
          // click.
          if (!overviewAuth) {
            // 账本已封账
            if (closed) {
              confirm("该车辆已封账！仅限查看无法修改；如需修改请联系账本管理员解封之后再操作。")
              return@clickable
            }
            // 以其他成员身份查看
            if (hasTarget) {
              // A blank or whitespace-only targetName falls back to a fixed label; for example, "
              // " trims to "" and uses the fallback.
              val name = targetName.trim().ifEmpty { "目标成员" }
              confirm("您正在以${name}的身份查看车辆无法操作！")
              return@clickable
            }
            // 总览账本权限提示
            confirm("总览账本仅可查看信息！如需修改/删除/新增信息请切换到对应的账本里操作。")
            return@clickable
          }

          if (!canModifyInfo) {
            // 无修改权限
            confirm("您暂无权限修改此账单，请联系账本创建人开通权限")
            return@clickable
          }

          if (isAppring) {
            Uni.showToast("等待审批中，无法修改")
            return@clickable
          }

          // pageTitle is compared with two exact literals; a match blocks the picker with a toast.
          if (pageTitle == "销售价" || pageTitle == "成交信息") {
            // 销售价必填项提示
            Uni.showToast("改成已售时“销售价”是必填项哦")
            return@clickable
          }

          if (isApprOK) {
            // 已报销
            confirm("该账单已报销，无法修改项目名称！")
            return@clickable
          }

          // Any billType other than that exact literal, including "", maps to "car".
          val mappedType = if (billType == "新车") "newCar" else "car"
          // managerRole and customItem are always sent as false.
          val book =
            mapOf(
              "bookId" to bookId,
              "bookRole" to bookRole,
              "managerRole" to false,
              "customItem" to false,
            )
          // value and itemId are passed as the current selection. "contains" carries the
          // sale-price literal only when hideSalePriceOption is true, otherwise "".
          val params =
            mapOf(
              "title" to "选择收入项目",
              "type" to mappedType,
              "event" to eventName,
              "book" to book,
              "curItem" to value,
              "curItemId" to itemId,
              "contains" to (if (hideSalePriceOption) "销售价" else ""),
            )
          // Only exceptions thrown synchronously by onNavigate reach onFailure and the failure
          // toast.
          runCatching { onNavigate(SALE_NAME_CUSTOM_ITEMS_ROUTE, params) }
            .onFailure {
              Uni.showFailToast("打开收入项目失败")
            }
        },
    horizontalArrangement = Arrangement.Start, // 左侧对齐
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // 标题文字
    Text(
      text = title,
      modifier = Modifier.padding(start = 15.dp),
      color = colorResource(R.color.color_000000),
      fontSize = getDisplayService().getFontSize(19f).sp,
      fontWeight = FontWeight.Bold,
      maxLines = 1,
    )

    // 剩余区域，内容右对齐
    Row(
      modifier = Modifier.weight(1f),
      horizontalArrangement = Arrangement.End,
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // 右侧内容区域，右对齐
      Text(
        text = value,
        modifier =
          Modifier
            .weight(1f, fill = false)
            .padding(end = if (isRefund) 15.dp else 10.dp),
        color = colorResource(id = if (isRefund) R.color.color_606060 else R.color.color_C40000),
        fontSize = getDisplayService().getFontSize(19f).sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.End,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
      )

      // When shown, the arrow adds 15dp of end padding after the value's own 10dp; a refund row
      // uses 15dp on the value instead.
      if (showArrow) {
        Icon(
          symbol = "\ueac3",
          iconSize = 13f,
          iconColor = colorResource(id = R.color.color_8B8B8B),
          modifier = Modifier.padding(end = 15.dp),
        )
      }
    }
  }
}

/**
 * Single-button modal with no cancel. Callers return right after calling it, so nothing waits for
 * the user to confirm.
 */
private fun confirm(message: String) {
  Uni.showModal(
    content = message,
    showCancel = false,
    confirmText = "确定",
  )
}
