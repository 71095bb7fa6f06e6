package cn.valrorio.book.pages.book.contract.preview.preview

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.utils.EventUtil
import kotlinx.coroutines.CoroutineScope

/**
 * 撤销操作。
 */
private fun revokeAction(
    contract: MutableState<Any?>,
    steps: MutableState<Any?>,
    toCar: MutableState<Boolean>,
    scope: CoroutineScope,
    newContract: MutableState<Map<String, Any>>,
    loading: State<Any?>,
    visible: MutableState<Any?>,
    pending: State<Any?>
) {
    onRevoke(contract, steps, toCar, scope, newContract, loading, visible, pending)
}

// ------------------------------------------------------------------------------------
// 生命周期
// ------------------------------------------------------------------------------------

/**
 * 契约类自动更新：监听 "contract.update" 事件，离开时取消监听。
 */
@Composable
private fun contractUpdateEffect(
    contract: MutableState<Any?>,
    steps: MutableState<Any?>,
    toCar: MutableState<Boolean>,
    newContract: MutableState<Map<String, Any>>,
    loading: MutableState<Any?>
) {
    // Keyed on Unit, so the listener is registered once when this enters composition, not on every
    // recomposition. The handler reads the state holders at event time, so it always writes to
    // their current values.
    DisposableEffect(Unit) {
        val listenerId = EventUtil.on("contract.update") { value ->
            onContractUpdate(contract, steps, toCar, newContract, loading, value)
        }
        onDispose {
            // Removes only this listener by its id. Without it, events would keep updating these
            // states after the screen has left composition.
            EventUtil.off("contract.update", listenerId)
        }
    }
}

/**
 * 契约更新事件处理：事件内容非空时直接用它更新合同。
 */
private fun onContractUpdate(
    contract: MutableState<Any?>,
    steps: MutableState<Any?>,
    toCar: MutableState<Boolean>,
    newContract: MutableState<Map<String, Any>>,
    loading: MutableState<Any?>,
    value: Any?
) {
    // A null result becomes an empty map, so an empty or null event is ignored and never clears
    // the current contract.
    val eventContent = asPreviewMap(value).orEmpty()
    if (eventContent.isNotEmpty()) {
        applyContract(contract, steps, toCar, newContract, loading, eventContent)
    }
}

// ------------------------------------------------------------------------------------
// 顶部导航右侧
// ------------------------------------------------------------------------------------

/**
 * 右上导航文字，点击时执行 onNavRight。
 */
@Composable
private fun navRightItem(
    scope: CoroutineScope,
    nav: State<Any?>,
    steps: State<Any?>,
    toCar: MutableState<Boolean>,
    newContract: MutableState<Map<String, Any>>,
    loading: MutableState<Any?>,
    visible: MutableState<Any?>,
    pending: MutableState<Any?>,
    flag: MutableState<Any?>,
    extra: MutableState<Any?>
) {
    // Reads toCar and newContract during composition, so the label updates whenever either state
    // changes.
    val text = navRightText(
        toCar = toCarFlag(toCar),
        newContractRaw = newContractMap(newContract)
    )
    Text(
        text = text,
        modifier = Modifier
            .padding(end = 10.dp)
            .clickable(onClick = {
                onNavRight(
                    toCar,
                    scope,
                    loading,
                    visible,
                    nav,
                    newContract,
                    pending,
                    flag,
                    extra,
                    steps
                )
            }),
        color = colorResource(R.color.color_333333),
        fontSize = getDisplayService().getFontSize(16.0F).sp,
        fontWeight = FontWeight.Bold
    ) 
}

/**
 * 将 visible 置为 false。
 */
private fun hideVisible(visible: MutableState<Boolean>) {
    setVisible(visible, false)
}

/**
 * 步骤条：每个节点一个胶囊标签，节点之间用细线分隔。
 */
@Composable
private fun PreviewStepBar(list: List<PreviewStepNode>) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
            .padding(horizontal = 10.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Each node takes weight 1, so the pills share the width left after the fixed 20dp
        // separators equally. Long names are cut to one line with an ellipsis.
        list.forEachIndexed { index, node ->
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.Center) {
                // A 999dp corner radius is larger than half the pill's height, so both ends are
                // fully round. When the node is active, the border matches the fill.
                Box(
                    modifier = Modifier
                        .background(
                            color = colorResource(if (node.active) R.color.color_8B6027 else R.color.color_F0F0F0),
                            shape = RoundedCornerShape(999.dp)
                        )
                        .border(
                            width = 1.dp,
                            color = colorResource(if (node.active) R.color.color_8B6027 else R.color.color_C4C4C4),
                            shape = RoundedCornerShape(999.dp)
                        )
                        .padding(horizontal = 8.dp, vertical = 2.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = node.name,
                        color = colorResource(if (node.active) R.color.color_save_text else R.color.color_000000),
                        fontSize = getDisplayService().getFontSize(11.0F).sp,
                        textAlign = TextAlign.Center,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }
            }
            // Separators go only between nodes, so n nodes get n-1 lines (for example, 3 nodes get
            // 2). An empty list draws nothing.
            if (index < list.lastIndex) {
                Box(
                    modifier = Modifier
                        .width(20.dp)
                        .height(0.5.dp)
                        .background(colorResource(R.color.color_DCDCDC))
                )
            }
        }
    }
}
