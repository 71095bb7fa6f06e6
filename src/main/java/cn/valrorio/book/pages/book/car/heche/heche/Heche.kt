/*
 * Shows a list of combined-car entries taken from route params, opens an entry for editing or a
 * blank one for adding, and hands the list back when leaving. The route is parsed once, but the
 * list and a render counter are restored from HechePageStateCache if a snapshot exists under this
 * page's key. Before opening the child page, state is saved and a child-navigation flag is set, so
 * disposing keeps the cache. The child page fires this page's own callback id; that replaces the
 * list, bumps renderVersion and marks it changed.
 */
package cn.valrorio.book.pages.book.car.heche.heche

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.book.R
import cn.valrorio.book.pages.book.car.heche.HecheEntry
import cn.valrorio.book.pages.book.car.heche.asHecheBoolean
import cn.valrorio.book.pages.book.car.heche.asHecheLong
import cn.valrorio.book.pages.book.car.heche.asHecheMap
import cn.valrorio.book.pages.book.car.heche.asHecheString
import cn.valrorio.book.pages.book.car.heche.item.HecheListItem
import cn.valrorio.book.pages.book.car.heche.toHecheList
import cn.valrorio.book.pages.book.car.heche.toPlainMap
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni

private const val ROUTE_HECHE_CREATE = "pages/book/car/heche/create/create"

/**
 * 页面：合车列表
 *
 * 路由带入 hecheList / carSystem / callbackId / modifyHeche / canModifyInfo（及 billId / book / closed）；
 * 点一条合车打开修改，“新增”打开新增合车；合车页以本页的回调 id 交回新的合车列表，离开时以车辆页的
 * callbackId 把列表交回车辆页。
 */
@Composable
fun BookCarHecheHecheHechePage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    // modifyHeche falls back to canModifyInfo and then to true. Null values in book are dropped,
    // so the map holds only non-null values.
    val routeState = remember {
        HechePageState(
            billId = params["billId"].asHecheLong(),
            carSystem = params["carSystem"].asHecheString(),
            book = params["book"].asHecheMap().orEmpty().filterValues { it != null }.mapValues { it.value!! },
            closed = params["closed"].asHecheBoolean(),
            modifyHeche = params["modifyHeche"].asHecheBoolean(params["canModifyInfo"].asHecheBoolean(true)),
            callbackId = params["callbackId"].asHecheString(),
            hecheList = toHecheList(params["hecheList"])
        )
    }
    // Built from billId and callbackId, so the page comes back to the snapshot it saved under the
    // same route.
    val routeKey = remember { "heche:${routeState.billId}:${routeState.callbackId}" }
    val snapshot = remember { HechePageStateCache.consume(routeKey) }
    val hecheList = remember { mutableStateOf(snapshot?.hecheList ?: routeState.hecheList) }
    val renderVersion = remember { mutableIntStateOf(snapshot?.renderVersion ?: 0) }
    // The millisecond suffix gives each page instance its own event channel. Keeping it in
    // remember stops it from changing on recomposition, so the id sent to the child matches the
    // one subscribed.
    val createCallbackId = remember { mutableStateOf("heche-list-cb-${System.currentTimeMillis()}") }
    val changed = remember { mutableStateOf(false) }
    val latestOnNavigate = rememberUpdatedState(onNavigate)
    // Both flags must allow it: an editable route that is closed still cannot add.
    val editable = routeState.modifyHeche && !routeState.closed

    DisposableEffect(Unit) {
        // This resets a flag left over from an earlier child navigation, so a later dispose clears
        // the cache as it should.
        HechePageStateCache.clearChildNavigating()
        val subscriptionId = EventUtil.on(createCallbackId.value) { payload ->
            hecheList.value = toHecheList(payload.asHecheMap()?.get("hecheList"))
            // Bumping this changes every item key, so all rows are rebuilt from the new list.
            renderVersion.intValue += 1
            changed.value = true
        }
        onDispose {
            EventUtil.off(createCallbackId.value, subscriptionId)
            // The cache is kept only while a child page is open, so it is dropped when this page
            // is left for good.
            if (!HechePageStateCache.isChildNavigating()) HechePageStateCache.clear()
        }
    }

    fun openCreate(index: Int) {
        // Only adding (index -1) is refused without permission. Existing entries can still be
        // opened, and closed is passed along with them.
        if (index < 0 && !editable) {
            Uni.showToast("暂无权限修改合车")
            return
        }
        HechePageStateCache.save(routeKey, hecheList.value, renderVersion.intValue)
        HechePageStateCache.markChildNavigating()
        // The index is sent 1-based: tapping row 2 sends hecheIndex 3 with that entry, while
        // adding sends 0 with heche null and isCreate true.
        latestOnNavigate.value(
            ROUTE_HECHE_CREATE,
            mapOf(
                "billId" to routeState.billId,
                "book" to routeState.book,
                "hecheList" to hecheList.value.map { it.toPlainMap() },
                "hecheIndex" to index + 1,
                "heche" to hecheList.value.getOrNull(index)?.toPlainMap(),
                "isCreate" to (index < 0),
                "closed" to routeState.closed,
                "callbackId" to createCallbackId.value
            )
        )
    }

    // The list is sent back only after a child callback changed it and the caller gave a non-blank
    // id; otherwise the page just goes back.
    val leave = {
        if (changed.value && routeState.callbackId.isNotBlank()) {
            EventUtil.fire(routeState.callbackId, mapOf("hecheList" to hecheList.value.map { it.toPlainMap() }))
        }
        onBack()
    }

    Column(modifier = Modifier.fillMaxSize().background(colorResource(id = R.color.color_F5F5F5))) {
        // When not editable the right text is blank, and openCreate(-1) still guards the add.
        NavBar(
            title = "合车",
            rightText = if (editable) "新增" else "",
            onBackClick = leave,
            onRightClick = { openCreate(-1) }
        )
        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            LazyColumn(modifier = Modifier.fillMaxSize()) {
                // Keys look like "3-17-0" (version, hecheId, index), so duplicate hecheIds stay
                // unique.
                itemsIndexed(hecheList.value, key = { index, item: HecheEntry -> "${renderVersion.intValue}-${item.hecheId}-$index" }) { index, item ->
                    Box(modifier = Modifier.padding(start = 10.dp, top = 8.dp, end = 10.dp)) {
                        HecheListItem(heche = item, index = index, onTap = { openCreate(index) })
                    }
                }
            }
        }
    }
}
