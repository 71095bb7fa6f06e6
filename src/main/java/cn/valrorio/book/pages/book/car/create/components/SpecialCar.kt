/*
 * Shows the special-car type as a tappable form row and lets the user pick a new value from a
 * single-choice drawer. SpecialCar keeps a local copy of the value, taken from the specialCar
 * parameter and reset whenever that parameter changes. Before opening the picker it checks three
 * permission flags. On confirm it stores the trimmed label locally, then calls the change callback
 * and then the modified callback. SpecialCarContent only draws the row and reports taps through
 * onClick, while the data and permission defaults come from the BillService singleton.
 */
package cn.valrorio.book.pages.book.car.create.components

import androidx.compose.foundation.background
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
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.Composable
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
import cn.valrorio.common.components.SelectSingle
import cn.valrorio.common.components.SelectSingleController
import cn.valrorio.common.components.SelectSingleOpenParams
import cn.valrorio.common.components.SelectSingleResult
import cn.valrorio.common.constants.BillData
import cn.valrorio.common.services.displayService

/**
 * @Description 用于展示和修改专用车类型的表单控件
 * @Param
 * - modifier：根容器修饰符
 * - onModified：专用车类型真实变更成功后回调
 * - onPermissionDenied：编辑拦截回调（可触发toast提示等）
 * @Return 无
 */
@Composable
fun SpecialCar(
  /** 对账单服务入口 */
  billService: BillService = BillService.getInstance(),
  modifier: Modifier = Modifier,
  /** 专用车类型展示值（默认读取BillService的specialCar） */
  specialCar: String = billService.bill.specialCar,
  /** 是否同步店铺 */
  sync: Boolean = true,
  /** 基础信息可编辑能力（默认读取BillService的canModifyBasicInfo） */
  canModifyBasicInfo: Boolean = billService.canModifyBasicInfo(),
  /** 信息可编辑能力（默认读取BillService的canModifyInfo） */
  canModifyInfo: Boolean = billService.canModifyInfo(),
  /** 总览权限（默认读取BillService的overviewAuth） */
  overviewAuth: Boolean = billService.overviewAuth(),
  /** 专用车类型变更回调，默认写入BillService的specialCar数据 */
  onSpecialCarChange: (String) -> Unit = { value -> billService.bill.specialCar = value },
  /** 专用车类型真实变更成功后回调（用于登记编辑记录） */
  onModified: () -> Unit = {},
  /** 编辑拦截回调（默认提示当前为只读状态） */
  onPermissionDenied: () -> Unit = { billService.showReadonlyTip() },
) {
  /** 最新回调引用（避免长期持有导致闭包拿到旧回调） */
  val latestOnSpecialCarChange = rememberUpdatedState(onSpecialCarChange)
  val latestOnModified = rememberUpdatedState(onModified)
  val latestOnPermissionDenied = rememberUpdatedState(onPermissionDenied)

  /** 选择器控制器 */
  val controller = remember { SelectSingleController() }
  /** 专用车类型选项集合 */
  val options = remember {
    // Computed once per composition with no keys, so later changes to BillData.specialCar are not
    // picked up here. The picker works with labels only, so labels are what get stored and
    // compared.
    BillData.specialCar.map { it.label }
  }
  /** 当前展示的专用车类型值（本地状态，用于选择后立即刷新UI） */
  val currentSpecialCar = remember(specialCar) { mutableStateOf(specialCar) }

  /** 是否禁止编辑（三项权限均满足才可编辑） */
  val disabled = !(canModifyBasicInfo && canModifyInfo && overviewAuth)

  /** 同步外部传入值 */
  LaunchedEffect(specialCar) {
    // A new specialCar already gives a fresh state through the keyed remember, and this effect
    // assigns the same value again after composition. A local pick stays on screen only until the
    // parent passes a different specialCar.
    currentSpecialCar.value = specialCar
  }

  // The row reads currentSpecialCar.value, so a confirmed pick redraws it at once without waiting
  // for the parent.
  SpecialCarContent(
    modifier = modifier,
    specialCar = currentSpecialCar.value,
    sync = sync,
    onClick = {
      /** 触发拦截：禁止输入时提示并不打开选择器 */
      if (disabled) {
        // The disabled flag is worked out again on every recomposition. For example, true, true
        // and false for the three flags makes disabled true, so this branch runs.
        latestOnPermissionDenied.value()
        // Returning here means the controller is never opened, so onConfirm cannot fire while
        // editing is blocked.
        return@SpecialCarContent
      }
      /** 打开单选抽屉：透传当前选中值与固定标题 */
      controller.open(
        SelectSingleOpenParams(
          value = currentSpecialCar.value,
          tip = "专用车类型",
          options = options,
        ),
      )
    },
  )

  /** 专用车类型选择器（单选抽屉） */
  SelectSingle(
    controller = controller,
    onConfirm = { result ->
      val type = result.label.trim()
      if (type.isBlank()) {
        // The label is trimmed before this check, so a label made only of spaces counts as blank
        // and is ignored with no state change and no callbacks.
        return@SelectSingle
      }
      /** 真实变更判定：值未变化时不触发登记与回调，避免编辑记录误增 */
      if (type == currentSpecialCar.value) {
        // The comparison uses the trimmed label against the local value. Confirming the same
        // option as before does nothing, so onModified runs only when the value really changes.
        return@SelectSingle
      }

      /** 写入本地展示状态 */
      currentSpecialCar.value = type
      /** 回传到上层 */
      latestOnSpecialCarChange.value(type)
      /** 登记编辑记录（仅真实变更才登记） */
      latestOnModified.value()
    },
  )
}

/**
 * @Description 专用车类型内容区
 */
@Composable
private fun SpecialCarContent(
  modifier: Modifier,
  specialCar: String,
  sync: Boolean,
  onClick: () -> Unit,
) {
  /** 行交互源（用于区分按下态） */
  val interactionSource = remember { MutableInteractionSource() }
  /** 按下态 */
  val isPressed by collectIsPressedWithQuickTapAsState(interactionSource)
  /** 是否选择为空（未选择时占位文案为“请选择”） */
  val isEmpty = specialCar.isBlank()

  // The outer column paints a white background behind both the tappable row and the divider below
  // it.
  Column(
    modifier = modifier
      .fillMaxWidth()
      .background(colorResource(R.color.color_FFFFFF)),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {
    // indication is null, so the only press feedback is the background swap driven by isPressed.
    // The minimum height scales with the font setting through displayService.getFontSize.
    Box(
      modifier = Modifier
        .fillMaxWidth()
        .heightIn(min = displayService.getFontSize(41f).dp)
        .background(colorResource(if (isPressed) R.color.color_pressed else R.color.color_FFFFFF))
        /** 行点击：打开专用车类型选择器 */
        .clickable(
          interactionSource = interactionSource,
          indication = null,
          onClick = onClick,
        ),
    ) {
      // The value text takes weight(1f), so it fills the space between the label and the arrow. It
      // is right-aligned and cut to one line with an ellipsis.
      Row(
        modifier = Modifier
          .fillMaxWidth()
          .heightIn(min = displayService.getFontSize(41f).dp)
          .padding(start = 15f.dp, end = 13f.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
      ) {
        /** 左侧标签 */
        Text(
          text = "专用车类型",
          color = colorResource(R.color.color_000000),
          fontSize = displayService.getFontSize(14f).sp,
          fontWeight = FontWeight.Normal,
          style = createFormCompactTextStyle,
        )

        /** 展示值（未选择时显示灰色占位文案，已选择时加粗） */
        Text(
          text = if (isEmpty) "请选择" else specialCar,
          modifier = Modifier.weight(1f),
          color = if (isEmpty) colorResource(R.color.color_A9A9A9) else colorResource(R.color.color_000000),
          fontSize = displayService.getFontSize(16f).sp,
          fontWeight = if (isEmpty) FontWeight.Normal else FontWeight.Bold,
          maxLines = 1,
          overflow = TextOverflow.Ellipsis,
          textAlign = TextAlign.End,
          style = createFormCompactTextStyle,
        )

        /** 右侧箭头 */
        Icon(
          symbol = "\ueac3",
          iconSize = 14f,
          iconColor = colorResource(R.color.color_8B8B8B),
          modifier = Modifier.padding(start = 5f.dp),
        )
      }
      // This reads the BillService singleton directly, not the billService parameter, so sell-car
      // mode always comes from the singleton. The note appears only when a value exists, sync is
      // true and that mode is off.
      if (!isEmpty && sync && !BillService.getInstance().isSellCarMode()) {
        // The note is aligned to the bottom-left of the Box, so it sits over the lower part of the
        // row rather than adding height to it.
        Text(
          text = "(同步店铺)",
          modifier = Modifier
            .align(Alignment.BottomStart)
            .padding(start = 15f.dp, bottom = 0f.dp),
          color = colorResource(R.color.color_C4C4C4),
          fontSize = displayService.getFontSize(10f).sp,
          fontWeight = FontWeight.Normal,
          style = createFormCompactTextStyle,
        )
      }
    }
    /** 底部分隔线 */
    Row(
      modifier = Modifier
        .fillMaxWidth()
        .padding(start = 15f.dp, end = 15f.dp),
      horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.Top,
    ) {
      // Draws a 0.5dp line inset 15dp on each side, filling the row's width through weight.
      Box(
        modifier = Modifier
          .weight(1f)
          .height(0.5f.dp)
          .background(colorResource(R.color.color_F0F0F0)),
      )
    }
  }
}
