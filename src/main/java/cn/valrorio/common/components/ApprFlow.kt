/*
 * Shows a modal for picking an approval flow and reports the chosen flow through the callbacks
 * passed to the controller's show. On show, openFlow checks the options, posts a request, parses
 * the loosely typed response and keeps only enabled flows of the requested type that the user can
 * start. If the options name one of those flows, or only one remains, it is confirmed at once with
 * no dialog; otherwise the list is put into shared state and the dialog opens. The visibility
 * flag, the flow list, the selected index and both handlers are held in remembered state that
 * every helper reads and writes. closeFlow resets the first three together, and emitConfirm resets
 * them before calling the confirm handler.
 */
package cn.valrorio.common.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.common.R
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

import java.util.Locale

@Composable
fun ApprFlow(
	controller: ApprFlowController = remember { ApprFlowController() }
) {
	// show gates the dialog, and flows holds the rows it lists; selectedIndex of -1 means no row
	// is picked yet.
	val show = remember { mutableStateOf(false) }
	val flows = remember { mutableStateOf<List<ApprFlowItem>>(emptyList()) }
	val selectedIndex = remember { mutableIntStateOf(-1) }
	// The handlers are kept in state so the mask, the cancel button and the confirm button call
	// whatever the latest show supplied. closeFlow does not clear them; they stay until the next
	// show replaces them.
	val confirmHandler = remember { mutableStateOf<(ApprFlowPickResult) -> Unit>({}) }
	val cancelHandler = remember { mutableStateOf<() -> Unit>({}) }
	val scope = rememberCoroutineScope()

	// Both controller lambdas are reassigned on every recomposition, so they capture this
	// composition's state holders and coroutine scope. A show call only reaches this state after
	// ApprFlow has composed with the controller.
	controller.show = { options ->
		val localScope = scope
		openFlow(localScope, confirmHandler, cancelHandler, show, flows, selectedIndex, options)
	}
	controller.close = {
		closeFlow(show, flows, selectedIndex)
	}

	if (show.value) {
		ApprFlowDialog(
			list = flows.value,
			selectedIndex = selectedIndex.intValue,
			onMaskTap = {
				closeFlow(show, flows, selectedIndex)
				cancelHandler.value.invoke()
			},
			onItemTap = { mappedIndex -> selectedIndex.intValue = mappedIndex },
			onSureTap = {
				if (selectedIndex.intValue in flows.value.indices) {
					// An index of -1, or one outside the current list, shows a toast instead of
					// confirming.
					emitConfirm(show, flows, selectedIndex, confirmHandler, flows.value[selectedIndex.intValue])
				} else {
					Uni.showToast("请选择审批流程")
				}
			}
		)
	}
}

@Composable
private fun ApprFlowDialog(
	list: List<ApprFlowItem>,
	selectedIndex: Int,
	onMaskTap: () -> Unit,
	onItemTap: (Int) -> Unit,
	onSureTap: () -> Unit
) {
	// The dimmed full-screen mask treats a tap outside the card as a cancel. It closes the dialog
	// and then runs the cancel handler, with no ripple.
	Box(
		modifier = Modifier
			.fillMaxSize()
			.background(Color.Black.copy(alpha = 0.6f))
			.clickable(
				interactionSource = remember { MutableInteractionSource() },
				indication = null,
				onClick = onMaskTap
			),
		contentAlignment = Alignment.Center
	) {
		Column(
			modifier = Modifier
				.fillMaxWidth(0.88f)
				.clip(RoundedCornerShape(10.dp))
				.background(colorResource(R.color.color_FFFFFF))
				// Swallows taps on the card so they don't reach the mask
				.clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = {}),
			horizontalAlignment = Alignment.CenterHorizontally
		) {
			Text(
				text = "选择审批流程",
				modifier = Modifier.padding(top = 20.dp, bottom = 16.dp),
				color = colorResource(R.color.color_606060),
				fontSize = displayService.getFontSize(16f).sp
			)
			// The list is at least one row tall and at most 360dp, and scrolls past that. For
			// example, 7 rows at 54dp come to 378dp, which exceeds the cap, so the list scrolls.
			Column(
				modifier = Modifier
					.fillMaxWidth()
					.heightIn(min = APPR_FLOW_ROW_HEIGHT_DP.dp, max = APPR_FLOW_LIST_MAX_HEIGHT_DP.dp)
					.verticalScroll(rememberScrollState())
			) {
				list.forEachIndexed { index, item ->
					ApprFlowRow(item, index == selectedIndex, onClick = { onItemTap(index) })
					// Dividers go only between rows, so 3 flows get 2 dividers.
					if (index < list.lastIndex) {
						DividerLine(paddingLeft = 15.dp, paddingRight = 15.dp)
					}
				}
			}
			// Cancel reuses onMaskTap, so it behaves exactly like tapping outside the card.
			ApprFlowActions(onCancel = onMaskTap, onConfirm = onSureTap)
		}
	}
}

@Composable
private fun ApprFlowRow(
	item: ApprFlowItem,
	selected: Boolean,
	onClick: () -> Unit
) {
	Row(
		modifier = Modifier
			.fillMaxWidth()
			.height(APPR_FLOW_ROW_HEIGHT_DP.dp)
			.background(colorResource(R.color.color_FFFFFF))
			.clickable(onClick = onClick),
		verticalAlignment = Alignment.CenterVertically
	) {
		val name = displayName(item)
		val fontSize = displayService.getFontSize(15f).sp
		// weight(1f) gives the name all the width left over after the check image, so a long name
		// is cut to one line with an ellipsis.
		Text(
			text = name,
			modifier = Modifier
				.weight(1f)
				.padding(start = 18.dp, end = 10.dp),
			color = if (selected) Color(0xFFC40000) else colorResource(R.color.color_000000),
			fontSize = fontSize,
			fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
			overflow = TextOverflow.Ellipsis,
			maxLines = 1
		)
		Image(
			painter = painterResource(if (selected) R.drawable.toggle_check else R.drawable.toggle_bg),
			contentDescription = null,
			modifier = Modifier
				.padding(end = 25.dp)
				.size(20.dp)
		)
	}
}

@Composable
private fun ApprFlowActions(
	onCancel: () -> Unit,
	onConfirm: () -> Unit
) {
	HorizontalDivider(thickness = 0.5.dp, color = colorResource(R.color.color_DCDCDC))
	Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
		Row(
			modifier = Modifier
				.weight(1f)
				.height(50.dp)
				.clickable(onClick = onCancel),
			horizontalArrangement = Arrangement.Center,
			verticalAlignment = Alignment.CenterVertically
		) {
			Text("取消", color = colorResource(R.color.color_000000), fontSize = displayService.getFontSize(16f).sp)
		}
		VerticalDivider(
			modifier = Modifier
				.width(1.dp)
				.height(50.dp),
			thickness = 1.dp,
			color = colorResource(R.color.color_F0F0F0)
		)
		Row(
			modifier = Modifier
				.weight(1f)
				.height(50.dp)
				.clickable(onClick = onConfirm),
			horizontalArrangement = Arrangement.Center,
			verticalAlignment = Alignment.CenterVertically
		) {
			Text("确定", color = Color(0xFFC40000), fontSize = displayService.getFontSize(16f).sp)
		}
	}
}

/**
 * Returns to the idle state: hidden, no rows and no selection.
 */
private fun closeFlow(
	show: androidx.compose.runtime.MutableState<Boolean>,
	flows: androidx.compose.runtime.MutableState<List<ApprFlowItem>>,
	selectedIndex: androidx.compose.runtime.MutableIntState
) {
	show.value = false
	flows.value = emptyList()
	selectedIndex.intValue = -1
}

private fun emitConfirm(
	show: androidx.compose.runtime.MutableState<Boolean>,
	flows: androidx.compose.runtime.MutableState<List<ApprFlowItem>>,
	selectedIndex: androidx.compose.runtime.MutableIntState,
	confirmHandler: androidx.compose.runtime.MutableState<(ApprFlowPickResult) -> Unit>,
	item: ApprFlowItem
) {
	// The result is built from the item passed in, so it stays valid after closeFlow empties the
	// list.
	val result = ApprFlowPickResult(
		flowId = flowIdOf(item),
		flowName = displayName(item)
	)
	// The dialog state is reset before the handler runs, so the handler already sees the dialog
	// closed.
	closeFlow(show, flows, selectedIndex)
	confirmHandler.value.invoke(result)
}

private fun openFlow(
	scope: CoroutineScope,
	confirmHandler: androidx.compose.runtime.MutableState<(ApprFlowPickResult) -> Unit>,
	cancelHandler: androidx.compose.runtime.MutableState<() -> Unit>,
	show: androidx.compose.runtime.MutableState<Boolean>,
	flows: androidx.compose.runtime.MutableState<List<ApprFlowItem>>,
	selectedIndex: androidx.compose.runtime.MutableIntState,
	options: ApprFlowShowOptions
) {
	// The handlers are stored before validation, but when validation fails neither one is called.
	confirmHandler.value = options.onConfirm
	cancelHandler.value = options.onCancel
	// type may be 0, but bookId and userId must both be positive.
	if (options.type < 0 || options.bookId <= 0 || options.userId <= 0) {
		Uni.showFailToast("审批流参数错误")
		return
	}

	scope.launch {
		Uni.showLoading("加载中...")
		try {
			// The cast checks only that the response is a Map. Any other type throws and is
			// handled by the catch below.
			@Suppress("UNCHECKED_CAST")
			val res = httpManager.post(
				"apprflow/getFlows",
				mapOf(
					"userId" to options.userId,
					"bookId" to options.bookId
				)
			) as Map<String, Any?>
			// Loading is hidden on the success path here, and on the failure path in the catch.
			Uni.hideLoading()
			// A missing or unparsable code reads as 0, which counts as a failure.
			val status = responseStatus(res)
			if (status != 200) {
				Uni.showFailToast(responseMsg(res, "请求失败"))
				return@launch
			}
			// Disabled flows and flows of a different type are dropped before the permission
			// check, so the two info messages tell these cases apart.
			val parsed = responseDataArray(res["data"])
				.map { parseFlowItem(it) }
				.filter { it.enable && it.type == options.type }
			if (parsed.isEmpty()) {
				showInfo("账本内暂无审批流程！请联系账本管理员设置审批流程。")
				return@launch
			}
			val startableList = parsed.filter { canStart(it, options.userId) }
			if (startableList.isEmpty()) {
				showInfo("您暂无权限提交申请报销！如有需要请联系账本管理员在审批流程中把您添加到“申请人”里。")
				return@launch
			}

			// A positive flowId confirms that flow directly, but only when it is among the
			// startable ones; otherwise the normal choice applies.
			if (options.flowId > 0) {
				val forced = startableList.firstOrNull { flowIdOf(it) == options.flowId }
				if (forced != null) {
					emitConfirm(show, flows, selectedIndex, confirmHandler, forced)
					return@launch
				}
			}

			// With a single candidate there is nothing to choose, so it is confirmed without
			// showing the dialog.
			if (startableList.size == 1) {
				emitConfirm(show, flows, selectedIndex, confirmHandler, startableList[0])
				return@launch
			}

			selectedIndex.intValue = -1
			flows.value = startableList
			show.value = true
		} catch (_: Exception) {
			Uni.hideLoading()
			Uni.showFailToast("网络异常，请稍后再试")
		}
	}
}

private fun showInfo(content: String) {
	Uni.showModal(title = "提示", content = content, showCancel = false, confirmText = "确定")
}

/**
 * A flow can be started only when userId appears among its starters; an empty starter list allows
 * no one.
 */
private fun canStart(item: ApprFlowItem, userId: Int): Boolean {
	if (item.starter.isEmpty()) return false
	return item.starter.any { it.userId == userId }
}

/**
 * A positive id wins, otherwise flowId is used. For example, id 0 with flowId 12 gives 12.
 */
private fun flowIdOf(item: ApprFlowItem): Int = if (item.id > 0) item.id else item.flowId

/**
 * Blank values fall through: flowName first, then name, then a fixed default label.
 */
private fun displayName(item: ApprFlowItem): String = item.flowName.ifBlank { item.name }.ifBlank { "审批流" }

/**
 * "code" is used when present, otherwise "status". For example, {"status":"200"} parses to 200.
 */
private fun responseStatus(res: Map<String, Any?>): Int = parseNumber(res["code"] ?: res["status"])

/**
 * A numeric or boolean msg is turned into text, while a null or missing msg yields the fallback.
 */
private fun responseMsg(res: Map<String, Any?>, fallback: String): String =
	parseString(res["msg"]).ifEmpty { fallback }

/**
 * This accepts data that is either an array or an object wrapping an array under "data". A bare
 * empty array falls through to toMap, gets an empty map and still returns an empty list.
 */
private fun responseDataArray(data: Any?): List<Any?> {
	val arr = toList(data)
	if (arr.isNotEmpty()) return arr
	val dataMap = toMap(data)
	return toList(dataMap["data"])
}

private fun parseFlowItem(value: Any?): ApprFlowItem {
	val m = toMap(value)
	return ApprFlowItem(
		id = parseNumber(m["id"]),
		flowId = parseNumber(m["flowId"]),
		name = parseString(m["name"]),
		flowName = parseString(m["flowName"]),
		type = parseNumber(m["type"]),
		enable = parseBoolean(m["enable"]),
		starter = parseStarter(m["starter"])
	)
}

private fun parseStarter(value: Any?): List<ApprFlowStarter> = toList(value).map {
	ApprFlowStarter(userId = parseNumber(toMap(it)["userId"]))
}

/**
 * Keys of a plain map are turned into strings, and a JSONObject is copied entry by entry with opt.
 * Anything else becomes an empty map.
 */
private fun toMap(value: Any?): Map<String, Any?> {
	return when (value) {
		is Map<*, *> -> value.entries.associate { entry -> "${entry.key}" to entry.value }
		is JSONObject -> buildMap {
			value.keys().asSequence().forEach { key -> put(key, value.opt(key)) }
		}
		else -> emptyMap()
	}
}

/**
 * A JSONArray is copied element by element with opt. Anything that is not a list yields an empty
 * list.
 */
private fun toList(value: Any?): List<Any?> {
	return when (value) {
		is List<*> -> value
		is JSONArray -> List(value.length()) { idx -> value.opt(idx) }
		else -> emptyList()
	}
}

/**
 * Only strings, numbers and booleans give text; everything else, null included, gives an empty
 * string.
 */
private fun parseString(value: Any?): String = when (value) {
	is String -> value
	is Number, is Boolean -> value.toString()
	else -> ""
}

/**
 * Numbers are truncated, so 3.9 gives 3. Strings are trimmed and must be whole integers, so " 7 "
 * gives 7 and "1.5" gives 0.
 */
private fun parseNumber(value: Any?): Int = when (value) {
	null -> 0
	is Number -> value.toInt()
	is Boolean -> if (value) 1 else 0
	is String -> value.trim().toIntOrNull() ?: 0
	else -> 0
}

/**
 * Strings are trimmed and lowercased before matching; unrecognised words such as "on" return the
 * fallback, which defaults to false. Any non-zero number counts as true.
 */
private fun parseBoolean(value: Any?, fallback: Boolean = false): Boolean = when (value) {
	is Boolean -> value
	is Number -> value.toInt() != 0
	is String -> when (value.trim().lowercase(Locale.ROOT)) {
		"1", "true", "yes" -> true
		"0", "false", "no", "" -> false
		else -> fallback
	}
	else -> fallback
}

/**
 * The row height also serves as the list's minimum height.
 */
private const val APPR_FLOW_ROW_HEIGHT_DP = 54
private const val APPR_FLOW_LIST_MAX_HEIGHT_DP = 360
