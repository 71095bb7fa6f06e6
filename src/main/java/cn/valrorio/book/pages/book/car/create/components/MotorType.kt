/*
 * Renders a tappable vehicle-type row on a bill form and lets the user pick a new type from a
 * single-choice picker. MotorType keeps a local copy of the type, which seeds the picker and is
 * what the row shows. On tap it checks three permission flags and either calls the denial callback
 * or opens the picker through a shared controller with the BillData.motorType labels. A confirmed
 * pick that is non-blank and differs from the current value updates the local copy and then fires
 * the change and modified callbacks. MotorTypeContent only draws the row and passes taps back.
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
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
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
 * 车型选择组件
 * 显示车型选择框，点击后弹出车型选择弹窗
 * 
 * @param billService 单据服务
 * @param modifier 修饰符
 * @param ctype 当前车型值，默认从BillService获取
 * @param isWholesale 是否批发，默认从BillService获取
 * @param canModifyBasicInfo 是否可修改基本信息，默认从BillService获取
 * @param canModifyInfo 是否可修改信息，默认从BillService获取
 * @param overviewAuth 是否有概览权限，默认从BillService获取
 * @param onMotorTypeChange 车型变更回调
 * @param onModified 当车型被修改时的回调
 * @param onPermissionDenied 权限不足时的回调
 */
@Composable
fun MotorType(
    billService: BillService = BillService.getInstance(),
    modifier: Modifier = Modifier,
    ctype: String = billService.bill.ctype,
    isWholesale: Boolean = billService.bill.wholesaleFlag,
    canModifyBasicInfo: Boolean = billService.canModifyBasicInfo(),
    canModifyInfo: Boolean = billService.canModifyInfo(),
    overviewAuth: Boolean = billService.overviewAuth(),
    onMotorTypeChange: (String) -> Unit = { newType ->
        billService.bill.ctype = newType
    },
    onModified: () -> Unit = {},
    onPermissionDenied: () -> Unit = { billService.showReadonlyTip() }
) {
    // rememberUpdatedState lets the onClick and onConfirm lambdas call whatever callbacks the
    // latest recomposition passed, not the ones captured when they were first created.
    val latestOnMotorTypeChange by rememberUpdatedState(onMotorTypeChange)
    val latestOnModified by rememberUpdatedState(onModified)
    val latestOnPermissionDenied by rememberUpdatedState(onPermissionDenied)
    // One remembered controller is shared: the row's onClick opens it and SelectSingle below
    // listens to it, so both must see the same instance across recompositions.
    val selectController = remember { SelectSingleController() }
    // The label list is built once when first composed and reused on every later recomposition.
    val motorTypeOptions = remember { BillData.motorType.map { it.label } }
    // Keyed on ctype, so a new value from the caller creates a fresh state seeded with it. Between
    // such changes, a pick confirmed in the picker lives only here, and the row shows it even if
    // the caller's ctype stays the same.
    val currentCtype = remember(ctype) { mutableStateOf(ctype) }
    
    // 当车型变化时更新本地状态
    LaunchedEffect(ctype) {
        // Runs after composition each time ctype changes, writing the caller's value into the
        // local state.
        currentCtype.value = ctype
    }

    // Given the local value rather than ctype, so a confirmed pick shows at once.
    MotorTypeContent(
        modifier = modifier,
        ctype = currentCtype.value,
        isWholesale = isWholesale,
        onClick = {
            if (!canModifyBasicInfo || !canModifyInfo || !overviewAuth) {
                // Any one false flag blocks the picker; for example, canModifyBasicInfo and
                // canModifyInfo true but overviewAuth false still lands here. The default callback
                // shows the bill service's readonly tip.
                latestOnPermissionDenied()
                // Leaves only the onClick lambda, so the picker is not opened.
                return@MotorTypeContent
            }
            val params = SelectSingleOpenParams(
                currentCtype.value,
                "车辆类型",
                motorTypeOptions
            )
            selectController.open(params)
        }
    )

    // Composed next to the row; it shows its dialog when the controller is opened.
    SelectSingle(
        controller = selectController,
        onConfirm = { result: SelectSingleResult ->
            val selectedText = result.label.trim()
            if (selectedText.isNotBlank() && selectedText != currentCtype.value) {
                // The label is trimmed first, so " X " compares as "X". A blank label or one equal
                // to the current type fires nothing. The local state is set first, then the change
                // callback (by default it writes bill.ctype), then onModified.
                currentCtype.value = selectedText
                latestOnMotorTypeChange(selectedText)
                latestOnModified()
            }
        }
    )
}

/**
 * 车型选择内容区域
 */
@Composable
private fun MotorTypeContent(
    modifier: Modifier,
    ctype: String,
    isWholesale: Boolean,
    onClick: () -> Unit
) {
    // The same source is passed to clickable below, so press events drive the background colour.
    val interactionSource = remember { MutableInteractionSource() }
    // The press state swaps the row background to the pressed colour while held.
    val isPressed = interactionSource.collectIsPressedWithQuickTapAsState().value
    
    // A whitespace-only type also counts as blank and shows the placeholder.
    val displayText = if (ctype.isBlank()) "请选择" else ctype
    // The checks run in order. Blank and wholesale gives the required hint. Blank, not wholesale
    // and not sell-car mode gives the sync hint. Anything else gives no hint. The mode is read
    // from the BillService singleton, not from the billService parameter.
    val helperText = when {
        ctype.isBlank() && isWholesale -> "(批发必填项)"
        ctype.isBlank() && !BillService.getInstance().isSellCarMode() -> "(同步店铺)"
        else -> ""
    }

    // The white column stacks the clickable row and the divider.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(androidx.compose.ui.res.colorResource(R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // heightIn sets only a minimum height, scaled through displayService from 41, so larger
        // fonts can make the row taller. The helper text is layered on the row's bottom-left.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(displayService.getFontSize(41f).dp)
                .background(
                    if (isPressed) 
                        androidx.compose.ui.res.colorResource(R.color.color_pressed)
                    else 
                        androidx.compose.ui.res.colorResource(R.color.color_FFFFFF)
                )
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    onClick = onClick
                ),
            contentAlignment = Alignment.TopStart
        ) {
            // The 15dp start padding lines up with the helper text and the divider inset. The
            // value text takes the space left between the label and the arrow.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(displayService.getFontSize(41f).dp)
                    .padding(start = 15.dp, end = 13.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // 标签
                Text(
                    text = "车辆类型",
                    color = androidx.compose.ui.res.colorResource(R.color.color_000000),
                    fontSize = displayService.getFontSize(14f).sp,
                    fontWeight = FontWeight.Normal,
                    style = createFormCompactTextStyle
                )
                
                // 值区域
                Text(
                    text = displayText,
                    modifier = Modifier.weight(1f),
                    color = if (ctype.isBlank()) 
                        androidx.compose.ui.res.colorResource(R.color.color_A9A9A9)
                    else 
                        androidx.compose.ui.res.colorResource(R.color.color_000000),
                    fontSize = displayService.getFontSize(16f).sp,
                    fontWeight = if (ctype.isBlank()) FontWeight.Normal else FontWeight.Bold,
                    textAlign = TextAlign.End,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = createFormCompactTextStyle
                )

                // 箭头图标
                Icon(
                    symbol = "\ueac3",
                    iconSize = 14f,
                    iconColor = androidx.compose.ui.res.colorResource(R.color.color_8B8B8B),
                    modifier = Modifier.padding(start = 5.dp)
                )
            }
            
            // 提示文本
            if (helperText.isNotBlank()) {
                // It is red only for the wholesale-required case. Given the helperText rules, any
                // other hint shown here is the sync hint, drawn in grey.
                Text(
                    text = helperText,
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .padding(start = 15.dp, bottom = 0.dp),
                    color = if (ctype.isBlank() && isWholesale)
                        androidx.compose.ui.res.colorResource(R.color.color_C40000)
                    else
                        androidx.compose.ui.res.colorResource(R.color.color_C4C4C4),
                    fontSize = displayService.getFontSize(10f).sp,
                    fontWeight = FontWeight.Normal,
                    style = createFormCompactTextStyle
                )
            }
        }
        
        // 分割线
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 15.dp, end = 15.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // A 0.5dp line fills the width left after the 15dp inset on each side.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(0.5.dp)
                    .background(androidx.compose.ui.res.colorResource(R.color.color_F0F0F0))
            )
        }
    }
}
