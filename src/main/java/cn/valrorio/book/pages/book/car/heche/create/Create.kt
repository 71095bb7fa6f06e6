package cn.valrorio.book.pages.book.car.heche.create

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.book.pages.book.car.detection.currentUserId
import cn.valrorio.book.pages.book.car.heche.HecheEntry
import cn.valrorio.book.pages.book.car.heche.HechePerson
import cn.valrorio.book.pages.book.car.heche.asHecheBoolean
import cn.valrorio.book.pages.book.car.heche.asHecheInt
import cn.valrorio.book.pages.book.car.heche.asHecheLong
import cn.valrorio.book.pages.book.car.heche.asHecheMap
import cn.valrorio.book.pages.book.car.heche.asHecheString
import cn.valrorio.book.pages.book.car.heche.createHecheDefault
import cn.valrorio.book.pages.book.car.heche.toHecheEntry
import cn.valrorio.book.pages.book.car.heche.toHecheList
import cn.valrorio.book.pages.book.car.heche.toPlainMap
import cn.valrorio.book.pages.book.car.heche.todayDateString
import cn.valrorio.book.services.responseCode
import cn.valrorio.common.components.Keyboard
import cn.valrorio.common.components.KeyboardController
import cn.valrorio.common.components.KeyboardOptions
import cn.valrorio.common.components.KeyboardPanelType
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

internal val logger = Logger("HecheCreate")

/**
 * 页面：新增/修改合车
 *
 * 路由带入 billId / book / hecheList / hecheIndex / heche / isCreate / closed / callbackId；保存或删除后
 * 以 callbackId 把新的合车列表交回车辆页。
 */
@Composable
fun BookCarHecheCreateCreatePage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    val scope = rememberCoroutineScope()
    val routeState = remember { mutableStateOf(readHecheRoute(params)) }
    val book = remember { mutableStateOf(routeState.value.book) }
    val heche = remember {
        val owner = HechePerson(userId = currentUserId(), name = userService.user.nickname, portrait = userService.user.portraitUrl)
        mutableStateOf(if (routeState.value.isCreate) createHecheDefault(todayDateString(), owner, "其他") else routeState.value.heche)
    }
    val keyboardController = remember { KeyboardController() }
    val latestOnBack = rememberUpdatedState(onBack)
    val route = routeState.value
    val entry = heche.value
    val editable = !route.closed

    Box(modifier = Modifier.fillMaxSize().background(colorResource(id = R.color.color_F5F5F5))) {
        Column(modifier = Modifier.fillMaxSize()) {
            NavBar(
                title = if (route.isCreate) "新增合车" else "合车${route.hecheIndex}",
                rightText = if (!route.isCreate && editable) "删除" else "",
                onBackClick = onBack,
                onRightClick = {
                    Uni.showModal(title = "提示", content = "确定删除此合车吗？", showCancel = true, cancelText = "取消", confirmText = "删除") { result ->
                        if (result.confirm) scope.launch { deleteHecheClick(routeState, heche, book, latestOnBack) }
                    }
                }
            )
            HecheLine("合车人", entry.hechePerson.name)
            HecheLine("合车金额", entry.allMoney.value.ifBlank { "请填写" }, editable) {
                keyboardController.open(
                    KeyboardOptions(type = KeyboardPanelType.NUMX, title = "合车金额", defaultValue = entry.allMoney.value, unit = "元",
                        onConfirm = { value -> heche.value = heche.value.copy(allMoney = heche.value.allMoney.copy(name = value, value = value)) })
                )
            }
            HecheLine("日期", entry.payDate)
            HecheLine("备注", entry.remarks)
            if (editable) {
                Text(
                    text = "保存",
                    fontSize = 16.sp,
                    color = colorResource(id = R.color.color_FFFFFF),
                    modifier = Modifier.fillMaxWidth().padding(15.dp).background(colorResource(id = R.color.color_C40000))
                        .clickable { scope.launch { saveHeche(routeState, heche, book, latestOnBack) } }.padding(12.dp)
                )
            }
        }
        Keyboard(keyboardController)
    }
}

@Composable
private fun HecheLine(name: String, value: String, editable: Boolean = false, onClick: () -> Unit = {}) {
    Row(modifier = Modifier.fillMaxWidth().background(colorResource(id = R.color.color_FFFFFF)).clickable(enabled = editable, onClick = onClick).padding(15.dp)) {
        Text(text = name, fontSize = 15.sp, modifier = Modifier.weight(1f))
        Text(text = value, fontSize = 15.sp)
    }
}

private suspend fun saveHeche(
    routeState: MutableState<HecheRouteState>,
    heche: MutableState<HecheEntry>,
    book: MutableState<HecheBookData>,
    onBackState: State<() -> Unit>
) {
    if (heche.value.allMoney.value.isBlank()) {
        Uni.showToast("请填写合车金额")
        return
    }
    Uni.showLoading()
    val networkError = Ref.BooleanRef()
    val response = saveHecheResponse(heche.value, routeState, book, networkError)
    Uni.hideLoading()
    if (response == null || responseCode(response) != 200) {
        Uni.showToast(if (networkError.element) "网络异常，请稍后再试" else response?.get("msg").asHecheString("保存失败"))
        return
    }
    Uni.showToast("保存成功")
    val saved = toHecheList(response["data"].asHecheMap()?.get("hecheList")).firstOrNull() ?: heche.value
    val list = routeState.value.hecheList
    val index = list.indexOfFirst { it.hecheId == saved.hecheId && saved.hecheId > 0L }
    routeState.value = routeState.value.copy(hecheList = if (index >= 0) list.mapIndexed { i, it -> if (i == index) saved else it } else list + saved)
    emitInvestmentReload(routeState, book, "保存")
    emitSavePayload(routeState, "保存")
    HecheCreatePageStateCache.clear()
    getOnBack(onBackState).invoke()
}

private fun readHecheRoute(params: Map<String, Any?>): HecheRouteState {
    val book = params["book"].asHecheMap().orEmpty()
    return HecheRouteState(
        isCreate = params["isCreate"].asHecheBoolean(params["heche"] == null),
        billId = params["billId"].asHecheLong(),
        book = HecheBookData(
            bookId = book["bookId"].asHecheLong(params["bookId"].asHecheLong()),
            bookRole = book["bookRole"].asHecheString(),
            managerRole = book["managerRole"].asHecheBoolean(),
            raw = book
        ),
        hecheList = toHecheList(params["hecheList"]),
        hecheIndex = params["hecheIndex"].asHecheInt(1),
        heche = toHecheEntry(params["heche"]),
        targetName = params["targetName"].asHecheString(),
        closed = params["closed"].asHecheBoolean(),
        callbackId = params["callbackId"].asHecheString()
    )
}

internal fun getRoute(routeState: MutableState<HecheRouteState>): HecheRouteState = routeState.value

internal fun getBook(book: MutableState<HecheBookData>): HecheBookData = book.value

internal fun getHecheEntry(heche: MutableState<HecheEntry>): HecheEntry = heche.value

internal fun getOnBack(onBackState: State<() -> Unit>): () -> Unit = onBackState.value

/**
 * The investment statistics count joint purchases, so they reload after one changed.
 */
internal fun emitInvestmentReload(routeState: MutableState<HecheRouteState>, book: MutableState<HecheBookData>, reason: String) {
    EventUtil.fire("investment-reload", mapOf("billId" to routeState.value.billId, "bookId" to book.value.bookId, "reason" to reason))
}

/**
 * Hands the car page the entries as they now stand under the callback id it gave; a deleted entry is left out.
 */
internal fun emitSavePayload(routeState: MutableState<HecheRouteState>, reason: String) {
    val route = routeState.value
    if (route.callbackId.isBlank()) return
    val list = if (reason == "删除") route.hecheList.filter { it.hecheId != route.heche.hecheId } else route.hecheList
    EventUtil.fire(route.callbackId, mapOf("hecheList" to list.map { it.toPlainMap() }))
}
