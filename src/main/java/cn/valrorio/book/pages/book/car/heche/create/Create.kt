/*
 * Edits one joint-purchase (合车) entry of a car bill. Route params become a HecheRouteState, and a
 * snapshot saved under the same route key, if any, seeds every state holder. A one-time load
 * fetches permissions, pay accounts and the purchaser history, then rows render whose taps open
 * the custom money keyboard, the date picker, the image picker, or selector pages that answer
 * through EventUtil events. Each handler is a top-level function that takes the MutableState
 * holders; most check canEditHeche first and finish with markUpdated. Saving posts the entry,
 * merges the result into hecheList, fires the reload and callback events, clears the page cache
 * and goes back.
 */
package cn.valrorio.book.pages.book.car.heche.create

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import cn.valrorio.book.pages.book.car.heche.HecheTransferItem
import cn.valrorio.book.pages.book.car.heche.MoneyField
import cn.valrorio.book.pages.book.car.heche.cloneHeche
import cn.valrorio.book.pages.book.car.heche.cloneTransferItem
import cn.valrorio.book.pages.book.car.heche.createTransferItem
import cn.valrorio.book.pages.book.car.heche.formatAmount
import cn.valrorio.book.pages.book.car.heche.toHechePerson
import cn.valrorio.book.services.CoordinatedImageUpload
import cn.valrorio.book.services.ReliableImageUploadCoordinator
import cn.valrorio.book.services.bookItemsService
import cn.valrorio.book.services.bookPermissionService
import cn.valrorio.common.components.DatePickerController
import cn.valrorio.common.components.DatePickerOptions
import cn.valrorio.common.components.KeyboardCustom
import cn.valrorio.common.components.KeyboardCustomController
import cn.valrorio.common.components.KeyboardCustomInputType
import cn.valrorio.common.components.KeyboardCustomOptions
import cn.valrorio.common.components.KeyboardCustomPanelType
import cn.valrorio.common.components.LabelDatePicker
import coil.compose.AsyncImage
import kotlinx.coroutines.CoroutineScope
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
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

/**
 * Internal, so visible across the module, and tagged "HecheCreate".
 */
internal val logger = Logger("HecheCreate")

// Selector subscriptions kept while a child page is open, handed to the page rebuilt for the same route.
private val retainedSelectorBindings = mutableMapOf<String, List<EventBinding>>()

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
    // Tied to this composition, so a save or delete launched in it is cancelled when the page
    // leaves composition.
    val scope = rememberCoroutineScope()
    // Remembered without keys, so the params are read only once; later changes to params do not
    // reach routeState.
    val routeState = remember { mutableStateOf(readHecheRoute(params)) }
    // Built from the params-derived route before any snapshot is applied, e.g.
    // "heche-create:12:0:true" for a new entry in bill 12. It keys the snapshot cache, the
    // person-selector event and the image uploads, so all of them stay with one route.
    val routeKey = remember { "heche-create:${routeState.value.billId}:${routeState.value.heche.hecheId}:${routeState.value.isCreate}" }
    // A snapshot saved when a selector answered while this page was away (openSelectorSubscriptionUpdate).
    val snapshot = remember { HecheCreatePageStateCache.get(routeKey) }
    // This is not inside remember, so it runs on every recomposition while a snapshot exists and
    // puts the snapshot's route back into routeState each time.
    snapshot?.let { routeState.value = it.routeState }
    val book = remember { mutableStateOf(snapshot?.book ?: routeState.value.book) }
    val date = remember { mutableStateOf(snapshot?.date ?: todayDateString()) }
    // With no snapshot, the owner defaults to the logged-in user, and that person seeds new
    // transfer items.
    val owner = remember { mutableStateOf(snapshot?.owner ?: HechePerson(userId = currentUserId(), name = userService.user.nickname, portrait = userService.user.portraitUrl)) }
    val heche = remember {
        // A new entry starts from createHecheDefault with the page date, the owner and the "其他"
        // pay type. An existing entry starts from the route's heche.
        mutableStateOf(snapshot?.heche ?: if (routeState.value.isCreate) createHecheDefault(date.value, owner.value, "其他") else routeState.value.heche)
    }
    val hecheIndex = remember { mutableStateOf(snapshot?.hecheIndex ?: routeState.value.hecheIndex) }
    // Seeds the pay type of the first reback item that onRebackToggle creates.
    val lastPayType = remember { mutableStateOf(snapshot?.lastPayType ?: "其他") }
    val customItems = remember { mutableStateOf(snapshot?.customItems ?: emptyList()) }
    val showBalance = remember { mutableStateOf(snapshot?.showBalance ?: false) }
    val isLoaded = remember { mutableStateOf(snapshot?.isLoaded ?: false) }
    val isUpt = remember { mutableStateOf(snapshot?.isUpt ?: false) }
    val autoFocusAllMoneyDone = remember { mutableStateOf(snapshot?.autoFocusAllMoneyDone ?: false) }
    // Defaults to true, so editing is allowed unless this flag is turned off; canEditHeche reads
    // it.
    val overviewAuthStore = remember { mutableStateOf(snapshot?.overviewAuthStore ?: true) }
    // Epoch millis until which the no-permission toast stays muted; 0 means not muted.
    val overviewTipMuteUntil = remember { mutableLongStateOf(snapshot?.overviewTipMuteUntil ?: 0L) }
    val itemIndex = remember { mutableStateOf(snapshot?.itemIndex ?: 0) }
    val payTypeTarget = remember { mutableStateOf(snapshot?.payTypeTarget ?: "") }
    val payTypeItemIndex = remember { mutableStateOf(snapshot?.payTypeItemIndex ?: 0) }
    val pickerType = remember { mutableStateOf(snapshot?.pickerType ?: "") }
    val pickerItemIndex = remember { mutableStateOf(snapshot?.pickerItemIndex ?: 0) }
    // Adopts the subscriptions an earlier instance of this route kept while its child page was
    // open. remove() hands them over only once.
    val selectorBindings = remember { mutableStateOf<List<EventBinding>>(retainedSelectorBindings.remove(routeKey) ?: emptyList()) }
    // Not part of the snapshot, so the load effect fetches it again on every entry.
    val history = remember { mutableStateOf<List<String>>(emptyList()) }
    // Remembered once so the panels drawn at the end of the Box and the handlers that open them
    // share one controller.
    val moneyKeyboardController = remember { KeyboardCustomController() }
    val datePickerController = remember { DatePickerController() }
    val imageUploadKey = remember { "heche-create-images:$routeKey" }
    // Read on every recomposition; the effect keyed on this list merges finished uploads into the
    // entry.
    val imageUploads = ReliableImageUploadCoordinator.items(imageUploadKey)
    // Event listeners outlive recompositions, so they read these State holders to reach the newest
    // callbacks rather than the ones captured at subscription time.
    val latestOnBack = rememberUpdatedState(onBack)
    val latestOnNavigate = rememberUpdatedState(onNavigate)
    val route = routeState.value
    val entry = heche.value
    // Only the closed flag is checked here; canEditHeche adds the permission check when a handler
    // runs.
    val editable = !route.closed
    // ARGB colour for the amount text on the money keyboard.
    val keyboardMoneyTextColor = 0xFFC40000L
    // Called with a pay account name; its text is appended to that account's row label.
    val balanceOf = BalanceFunction(showBalance, customItems)
    val dateOnly = DateOnlyFunction(date)

    // routeKey never changes, so this runs once each time the page enters composition, including
    // after a rebuild from a snapshot. The permission and pay-account loads fall back to false and
    // empty through runCatching.
    LaunchedEffect(routeKey) {
        // Clears the flag on entry, so a later dispose releases the bindings unless a new child
        // page is opened.
        HecheCreatePageStateCache.clearChildNavigating()
        // Balances show only when the permission value is exactly true.
        showBalance.value = runCatching { bookPermissionService.getBookPermissions(book.value.bookId)["showBalance"] == true }.getOrDefault(false)
        // Each pay account keeps its id, sort and balance. A blank itemName falls back to name.
        customItems.value = runCatching { bookItemsService.getPayTypeItems(book.value.bookId) }.getOrDefault(emptyList())
            .map { HechePayTypeItem(id = it.id, itemName = it.itemName.ifBlank { it.name }, sort = it.sort, balance = it.balance) }
        history.value = fetchHecheHistory(book)
        // Set after every load step, even those that fell back to defaults.
        isLoaded.value = true
    }
    // Finished uploads join the entry's images and are released.
    LaunchedEffect(imageUploads) {
        val done = imageUploads.filter { it.success }
        // Returns early when no upload has succeeded, so the entry and the flags are not touched.
        if (done.isEmpty()) return@LaunchedEffect
        // URLs already in imgList are skipped and the list is capped at 9. For example, 8 images
        // plus 2 finished uploads keep the first 9, so the last URL is dropped.
        heche.value = heche.value.copy(imgList = (heche.value.imgList + done.map { it.url }.filter { it !in heche.value.imgList }).take(9))
        isUpt.value = true
        // Consumed only after their URLs are stored in imgList.
        done.forEach { ReliableImageUploadCoordinator.consume(imageUploadKey, it.uploadId) }
    }
    // Keyed on Unit, so onDispose runs once, when the page leaves composition.
    DisposableEffect(Unit) {
        onDispose {
            // The selector callbacks stay while a child page is open; they write the snapshot this page restores.
            if (!HecheCreatePageStateCache.isChildNavigating()) {
                // When leaving for good, every selector subscription is removed and this route's
                // uploads are cleared.
                selectorBindings.value.forEach { EventUtil.off(it.key, it.subscriptionId) }
                ReliableImageUploadCoordinator.clear(imageUploadKey)
            } else {
                // When a child page is open, the subscriptions are parked under routeKey so the
                // page rebuilt for the same route adopts them and still receives the selector's
                // answer.
                retainedSelectorBindings[routeKey] = selectorBindings.value
            }
        }
    }

    // The keyboard and date picker are drawn after the Column inside this Box, so they overlay the
    // form.
    Box(modifier = Modifier.fillMaxSize().background(colorResource(id = R.color.color_F5F5F5))) {
        Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            // Delete is offered only for an existing entry on an open bill. It runs only after the
            // modal is confirmed.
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
            // The click action receives every page state holder. HecheLine fires it only when
            // editable.
            HecheLine("合车人", entry.hechePerson.name, editable,
                HecheItemClickAction(moneyKeyboardController, scope, routeState, overviewAuthStore, overviewTipMuteUntil, book, heche, selectorBindings, isLoaded, isUpt, routeKey, date, owner, hecheIndex, lastPayType, customItems, showBalance, autoFocusAllMoneyDone, itemIndex, payTypeTarget, payTypeItemIndex, pickerType, pickerItemIndex, latestOnNavigate))
            // The names of earlier joint purchasers of this book: a tap takes one as this entry's.
            if (editable && history.value.isNotEmpty()) {
                // Each chip replaces hechePerson with a person that has only this name set,
                // leaving the other HechePerson fields at their defaults.
                Row(modifier = Modifier.fillMaxWidth().background(colorResource(id = R.color.color_FFFFFF)).horizontalScroll(rememberScrollState()).padding(horizontal = 15.dp, vertical = 5.dp)) {
                    history.value.forEach { name ->
                        Text(text = name, fontSize = 13.sp, modifier = Modifier.padding(end = 8.dp).background(colorResource(id = R.color.color_F5F5F5))
                            .clickable { heche.value = heche.value.copy(hechePerson = HechePerson(name = name)); isUpt.value = true }.padding(horizontal = 8.dp, vertical = 4.dp))
                    }
                }
            }
            // A blank amount shows the "请填写" placeholder.
            HecheLine("合车金额", entry.allMoney.value.ifBlank { "请填写" }, editable,
                OpenAllMoneyKeyboardFunction(keyboardMoneyTextColor, heche, routeState, overviewAuthStore, overviewTipMuteUntil, date, lastPayType, owner, itemIndex, isLoaded, isUpt, moneyKeyboardController))
            // Each transfer item gets three rows. The index is passed on, so each handler edits
            // that item only.
            entry.items.forEachIndexed { index, item ->
                HecheLine("转账金额${index + 1}", item.money.value.ifBlank { "请填写" }, editable,
                    { OpenTransferMoneyKeyboardRef(keyboardMoneyTextColor, heche, routeState, overviewAuthStore, overviewTipMuteUntil, itemIndex, date, lastPayType, owner, isLoaded, isUpt, moneyKeyboardController).invoke(index) })
                HecheLine("付款人${index + 1}", item.payer.name.ifBlank { "请选择" }, editable,
                    { OnPayerPersonClickFunction(routeState, overviewAuthStore, overviewTipMuteUntil, heche, itemIndex, selectorBindings, scope, isLoaded, isUpt, routeKey, book, date, owner, hecheIndex, lastPayType, customItems, showBalance, autoFocusAllMoneyDone, payTypeTarget, payTypeItemIndex, pickerType, pickerItemIndex, latestOnNavigate).invoke(index) })
                // For example, an account "现金" shows "现金" followed by the balance suffix when the
                // book shows balances, and nothing extra otherwise.
                HecheLine("支付账户${index + 1}", item.payType + balanceOf(item.payType), editable) {
                    openPayTypeSelector(heche, book, "items", index, payTypeTarget, payTypeItemIndex, selectorBindings, isUpt, latestOnNavigate)
                }
            }
            // Toggling only flips reback; the reback items stay in the entry when it is turned
            // off.
            HecheLine("退还资金", if (entry.reback) "是" else "否", editable,
                OnRebackToggleFunction(routeState, overviewAuthStore, overviewTipMuteUntil, heche, date, lastPayType, owner, isLoaded, isUpt))
            // Reback rows show only while reback is true.
            if (entry.reback) {
                entry.items3.forEachIndexed { index, item ->
                    HecheLine("退还金额${index + 1}", item.money.value.ifBlank { "请填写" }, editable,
                        { OpenRebackMoneyKeyboardFunction(keyboardMoneyTextColor, heche, routeState, overviewAuthStore, overviewTipMuteUntil, itemIndex, date, lastPayType, owner, isLoaded, isUpt, moneyKeyboardController).invoke(index) })
                    HecheLine("收款人${index + 1}", item.payer.name.ifBlank { "请选择" }, editable,
                        { OnPayeePersonClickRef(routeState, overviewAuthStore, overviewTipMuteUntil, heche, itemIndex, selectorBindings, scope, isLoaded, isUpt, routeKey, book, date, owner, hecheIndex, lastPayType, customItems, showBalance, autoFocusAllMoneyDone, payTypeTarget, payTypeItemIndex, pickerType, pickerItemIndex, latestOnNavigate).invoke(index) })
                    HecheLine("退还账户${index + 1}", item.payType + balanceOf(item.payType), editable) {
                        openPayTypeSelector(heche, book, "items3", index, payTypeTarget, payTypeItemIndex, selectorBindings, isUpt, latestOnNavigate)
                    }
                }
            }
            // Blank profit shows "请填写"; this keyboard also allows a minus sign.
            HecheLine("TA的利润", entry.allProfit.value.ifBlank { "请填写" }, editable,
                OpenProfitKeyboardAction(heche, routeState, overviewAuthStore, overviewTipMuteUntil, date, lastPayType, owner, isLoaded, isUpt, moneyKeyboardController))
            // Shows only the date part of payDate, or the page date when payDate is blank.
            HecheLine("日期", dateOnly(entry.payDate), editable) {
                // Later days than today cannot be picked. Each picked part loses its non-digits
                // before the parts are joined with "-", so a part such as "07x" becomes "07".
                datePickerController.open(DatePickerOptions(value = dateOnly(entry.payDate), end = todayDateString(), onConfirm = { picked ->
                    heche.value = heche.value.copy(payDate = dateOnly(picked.value.joinToString("-") { part -> part.filter(Char::isDigit) }))
                    isUpt.value = true
                }))
            }
            // Read-only row, because editable keeps its default of false.
            HecheLine("备注", entry.remarks)
            // New images go through the upload coordinator under imageUploadKey. They reach
            // imgList through the effect keyed on imageUploads.
            HecheImages(entry.imgList, imageUploads, editable,
                onAdd = ChooseImagesFunction(moneyKeyboardController, imageUploads, routeState, overviewAuthStore, overviewTipMuteUntil, heche, imageUploadKey),
                onDelete = DeleteImageRef(routeState, overviewAuthStore, overviewTipMuteUntil, heche, isLoaded, isUpt),
                onPreview = PreviewImageRef(moneyKeyboardController, heche),
                onRetry = RetryImageRef(imageUploadKey))
            // The save button is hidden on a closed bill.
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
        // Both panels are drawn after the Column, so they overlay it.
        KeyboardCustom(moneyKeyboardController)
        LabelDatePicker(datePickerController)
    }
}

@Composable
private fun HecheLine(name: String, value: String, editable: Boolean = false, onClick: () -> Unit = {}) {
    // clickable is disabled when not editable, so taps on a read-only row are ignored.
    Row(modifier = Modifier.fillMaxWidth().background(colorResource(id = R.color.color_FFFFFF)).clickable(enabled = editable, onClick = onClick).padding(15.dp)) {
        Text(text = name, fontSize = 15.sp, modifier = Modifier.weight(1f))
        Text(text = value, fontSize = 15.sp)
    }
}

/**
 * Validates, posts, merges the saved entry into the route's list, notifies listeners, clears the
 * page cache and goes back, in that order.
 */
private suspend fun saveHeche(
    routeState: MutableState<HecheRouteState>,
    heche: MutableState<HecheEntry>,
    book: MutableState<HecheBookData>,
    onBackState: State<() -> Unit>
) {
    // The total amount is the only field checked before the request.
    if (heche.value.allMoney.value.isBlank()) {
        Uni.showToast("请填写合车金额")
        return
    }
    Uni.showLoading()
    // Passed in so the toast can show the network message instead of the server's msg when the
    // request itself failed.
    val networkError = Ref.BooleanRef()
    val response = saveHecheResponse(heche.value, routeState, book, networkError)
    Uni.hideLoading()
    // A null response or any code other than 200 stops here, and the page stays open.
    if (response == null || responseCode(response) != 200) {
        Uni.showToast(if (networkError.element) "网络异常，请稍后再试" else response?.get("msg").asHecheString("保存失败"))
        return
    }
    Uni.showToast("保存成功")
    // The first entry of the returned hecheList is taken; without one, the local entry is used as
    // saved.
    val saved = toHecheList(response["data"].asHecheMap()?.get("hecheList")).firstOrNull() ?: heche.value
    val list = routeState.value.hecheList
    // Matches only a positive id. For example, with ids [5, 7], a saved id 7 replaces index 1,
    // while a saved id 0 is appended.
    val index = list.indexOfFirst { it.hecheId == saved.hecheId && saved.hecheId > 0L }
    routeState.value = routeState.value.copy(hecheList = if (index >= 0) list.mapIndexed { i, it -> if (i == index) saved else it } else list + saved)
    // Both events fire after routeState holds the merged list, so the callback sends the updated
    // entries.
    emitInvestmentReload(routeState, book, "保存")
    emitSavePayload(routeState, "保存")
    // Cleared before leaving, so no later visit restores this edit's snapshot.
    HecheCreatePageStateCache.clear()
    getOnBack(onBackState).invoke()
}

/**
 * Defaults: isCreate is true when no heche param is given, hecheIndex is 1, and the book id falls
 * back to a top-level bookId param.
 */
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

/**
 * Plain readers of the state holders for the helper functions.
 */
internal fun getRoute(routeState: MutableState<HecheRouteState>): HecheRouteState = routeState.value

internal fun getBook(book: MutableState<HecheBookData>): HecheBookData = book.value

internal fun getHecheEntry(heche: MutableState<HecheEntry>): HecheEntry = heche.value

internal fun getOnBack(onBackState: State<() -> Unit>): () -> Unit = onBackState.value

/**
 * The investment statistics count joint purchases, so they reload after one changed.
 */
internal fun emitInvestmentReload(routeState: MutableState<HecheRouteState>, book: MutableState<HecheBookData>, reason: String) {
    // Carries the bill and book ids with a reason such as "保存".
    EventUtil.fire("investment-reload", mapOf("billId" to routeState.value.billId, "bookId" to book.value.bookId, "reason" to reason))
}

/**
 * Hands the car page the entries as they now stand under the callback id it gave; a deleted entry is left out.
 */
internal fun emitSavePayload(routeState: MutableState<HecheRouteState>, reason: String) {
    val route = routeState.value
    // Without a callback id, nothing is sent.
    if (route.callbackId.isBlank()) return
    // On "删除", the entry with the route's hecheId is dropped. Any other reason sends the list
    // unchanged.
    val list = if (reason == "删除") route.hecheList.filter { it.hecheId != route.heche.hecheId } else route.hecheList
    EventUtil.fire(route.callbackId, mapOf("hecheList" to list.map { it.toPlainMap() }))
}

/**
 * Shows the stored images, then the unfinished uploads, then an add tile.
 */
@Composable
private fun HecheImages(
    imgList: List<String>,
    uploads: List<CoordinatedImageUpload>,
    editable: Boolean,
    onAdd: () -> Unit,
    onDelete: (Int) -> Unit,
    onPreview: (Int) -> Unit,
    onRetry: (String) -> Unit
) {
    Row(modifier = Modifier.fillMaxWidth().background(colorResource(id = R.color.color_FFFFFF)).horizontalScroll(rememberScrollState()).padding(15.dp)) {
        imgList.forEachIndexed { index, url ->
            Box(modifier = Modifier.padding(end = 8.dp).size(70.dp)) {
                // Tapping an image previews it starting at its index.
                AsyncImage(model = url, contentDescription = "图片${index + 1}", contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize().clickable { onPreview(index) })
                if (editable) {
                    // The delete tag is shown only when editable; it passes the image index.
                    Text(text = "删除", fontSize = 10.sp, color = colorResource(id = R.color.color_FFFFFF),
                        modifier = Modifier.align(Alignment.TopEnd).background(colorResource(id = R.color.color_C40000)).clickable { onDelete(index) }.padding(2.dp))
                }
            }
        }
        // Succeeded uploads are skipped here because their URLs show as images once merged. A
        // failed tile shows "重试" and is the only clickable kind.
        uploads.filter { !it.success }.forEach { upload ->
            Box(modifier = Modifier.padding(end = 8.dp).size(70.dp).background(colorResource(id = R.color.color_F5F5F5)).clickable(enabled = upload.failed) { onRetry(upload.uploadId) },
                contentAlignment = Alignment.Center) {
                Text(text = if (upload.failed) "重试" else "${upload.progress}%", fontSize = 12.sp)
            }
        }
        // Counts every upload, succeeded ones included. For example, 7 images plus 2 uploads reach
        // 9, so the add tile is hidden.
        if (editable && imgList.size + uploads.size < 9) {
            Box(modifier = Modifier.size(70.dp).background(colorResource(id = R.color.color_F5F5F5)).clickable(onClick = onAdd), contentAlignment = Alignment.Center) {
                Text(text = "添加图片", fontSize = 12.sp)
            }
        }
    }
}

/**
 * Editing is open while the bill is not closed and the user may see the overview; otherwise a tip, at most once a
 * second (overviewTipMuteUntil).
 */
private fun canEditHeche(routeState: MutableState<HecheRouteState>, overviewAuthStore: MutableState<Boolean>, overviewTipMuteUntil: MutableLongState): Boolean {
    // A closed bill refuses silently.
    if (routeState.value.closed) return false
    if (!overviewAuthStore.value) {
        // The toast appears only after the mute has expired.
        if (System.currentTimeMillis() > overviewTipMuteUntil.longValue) Uni.showToast("暂无权限修改合车")
        // Every refused tap pushes the mute 1 s ahead. For example, taps at 0, 500 and 1600 ms
        // toast at 0 and 1600 only.
        overviewTipMuteUntil.longValue = System.currentTimeMillis() + 1_000
        return false
    }
    return true
}

/**
 * Sets both flags, then writes cloneHeche's result back into heche.
 */
internal fun markUpdated(heche: MutableState<HecheEntry>, isLoaded: MutableState<Boolean>, isUpt: MutableState<Boolean>) {
    isLoaded.value = true
    isUpt.value = true
    heche.value = cloneHeche(heche.value)
}

/** The list ("items" transfers, "items3" reback) of the entry with one item changed. */
private fun updateHecheItem(heche: MutableState<HecheEntry>, target: String, index: Int, change: (HecheTransferItem) -> HecheTransferItem) {
    val entry = heche.value
    // Any target other than "items3" edits the transfer list.
    val list = if (target == "items3") entry.items3 else entry.items
    // Only the item at index is cloned and changed. An index out of range leaves every item as it
    // was, but heche is still reassigned.
    val changed = list.mapIndexed { i, item -> if (i == index) change(cloneTransferItem(item)) else item }
    heche.value = if (target == "items3") entry.copy(items3 = changed) else entry.copy(items = changed)
}

private fun openMoneyKeyboard(
    controller: KeyboardCustomController,
    title: String,
    value: String,
    color: Long,
    negative: Boolean,
    onValue: (String) -> Unit
) {
    // NUMX panel with a "元" unit; showSub decides whether the minus key is offered.
    controller.open(
        KeyboardCustomOptions(type = KeyboardCustomPanelType.NUMX, inputType = KeyboardCustomInputType.NUMBER, title = title, defaultValue = value,
            unit = "元", valueColor = Color(color), showSub = negative, onConfirm = onValue)
    )
}

internal fun openAllMoneyKeyboard(
    keyboardMoneyTextColor: Long, heche: MutableState<HecheEntry>, routeState: MutableState<HecheRouteState>, overviewAuthStore: MutableState<Boolean>,
    overviewTipMuteUntil: MutableLongState, date: MutableState<String>, lastPayType: MutableState<String>, owner: MutableState<HechePerson>,
    itemIndex: MutableState<Int>, isLoaded: MutableState<Boolean>, isUpt: MutableState<Boolean>, moneyKeyboardController: KeyboardCustomController
) {
    // A refused edit opens no keyboard.
    if (!canEditHeche(routeState, overviewAuthStore, overviewTipMuteUntil)) return
    openMoneyKeyboard(moneyKeyboardController, "合车金额", heche.value.allMoney.value, keyboardMoneyTextColor, false) { value ->
        heche.value = heche.value.copy(allMoney = MoneyField(formatAmount(value.toDoubleOrNull() ?: 0.0), value))
        markUpdated(heche, isLoaded, isUpt)
    }
}

internal fun openTransferMoneyKeyboard(
    keyboardMoneyTextColor: Long, heche: MutableState<HecheEntry>, routeState: MutableState<HecheRouteState>, overviewAuthStore: MutableState<Boolean>,
    overviewTipMuteUntil: MutableLongState, itemIndex: MutableState<Int>, date: MutableState<String>, lastPayType: MutableState<String>,
    owner: MutableState<HechePerson>, isLoaded: MutableState<Boolean>, isUpt: MutableState<Boolean>, moneyKeyboardController: KeyboardCustomController, index: Int
) {
    if (!canEditHeche(routeState, overviewAuthStore, overviewTipMuteUntil)) return
    // Records which item the keyboard is editing.
    itemIndex.value = index
    // Prefills the item's raw amount, or an empty string when the index has no item.
    openMoneyKeyboard(moneyKeyboardController, "转账金额", heche.value.items.getOrNull(index)?.money?.value.orEmpty(), keyboardMoneyTextColor, false) { value ->
        updateHecheItem(heche, "items", index) { it.copy(money = MoneyField(formatAmount(value.toDoubleOrNull() ?: 0.0), value), payDate = heche.value.payDate.ifBlank { date.value }) }
        markUpdated(heche, isLoaded, isUpt)
    }
}

internal fun openRebackMoneyKeyboard(
    keyboardMoneyTextColor: Long, heche: MutableState<HecheEntry>, routeState: MutableState<HecheRouteState>, overviewAuthStore: MutableState<Boolean>,
    overviewTipMuteUntil: MutableLongState, itemIndex: MutableState<Int>, date: MutableState<String>, lastPayType: MutableState<String>,
    owner: MutableState<HechePerson>, isLoaded: MutableState<Boolean>, isUpt: MutableState<Boolean>, moneyKeyboardController: KeyboardCustomController, index: Int
) {
    if (!canEditHeche(routeState, overviewAuthStore, overviewTipMuteUntil)) return
    itemIndex.value = index
    // Same flow as the transfer keyboard, but it writes into the reback list items3.
    openMoneyKeyboard(moneyKeyboardController, "退还金额", heche.value.items3.getOrNull(index)?.money?.value.orEmpty(), keyboardMoneyTextColor, false) { value ->
        updateHecheItem(heche, "items3", index) { it.copy(money = MoneyField(formatAmount(value.toDoubleOrNull() ?: 0.0), value), payDate = heche.value.payDate.ifBlank { date.value }) }
        markUpdated(heche, isLoaded, isUpt)
    }
}

internal fun onRebackToggle(
    routeState: MutableState<HecheRouteState>, overviewAuthStore: MutableState<Boolean>, overviewTipMuteUntil: MutableLongState, heche: MutableState<HecheEntry>,
    date: MutableState<String>, lastPayType: MutableState<String>, owner: MutableState<HechePerson>, isLoaded: MutableState<Boolean>, isUpt: MutableState<Boolean>
) {
    if (!canEditHeche(routeState, overviewAuthStore, overviewTipMuteUntil)) return
    val entry = heche.value
    // The first reback is seeded with one item built from the page date, lastPayType and the
    // owner. Existing reback items are kept in both directions of the toggle.
    heche.value = entry.copy(reback = !entry.reback, items3 = entry.items3.ifEmpty { listOf(createTransferItem(date.value, lastPayType.value, owner.value)) })
    markUpdated(heche, isLoaded, isUpt)
}

internal fun bookCarHecheCreateCreatePageOpenProfitKeyboard(
    heche: MutableState<HecheEntry>, routeState: MutableState<HecheRouteState>, overviewAuthStore: MutableState<Boolean>, overviewTipMuteUntil: MutableLongState,
    date: MutableState<String>, lastPayType: MutableState<String>, owner: MutableState<HechePerson>, isLoaded: MutableState<Boolean>, isUpt: MutableState<Boolean>,
    moneyKeyboardController: KeyboardCustomController
) {
    if (!canEditHeche(routeState, overviewAuthStore, overviewTipMuteUntil)) return
    // A profit may be a loss, so the keyboard offers the minus sign.
    openMoneyKeyboard(moneyKeyboardController, "TA的利润", heche.value.allProfit.value, 0xFFC40000L, true) { value ->
        heche.value = heche.value.copy(allProfit = if (value.isBlank()) MoneyField() else MoneyField(formatAmount(value.toDoubleOrNull() ?: 0.0), value))
        markUpdated(heche, isLoaded, isUpt)
    }
}

/** The balance of the pay account named, as the account list shows it, when the book shows balances. */
internal fun getBalance(showBalance: MutableState<Boolean>, customItems: MutableState<List<HechePayTypeItem>>, name: String): String {
    // Without balance permission, the suffix is empty.
    if (!showBalance.value) return ""
    // The first account whose itemName equals the name wins; an unknown name gives no suffix.
    val item = customItems.value.firstOrNull { it.itemName == name } ?: return ""
    return "（余额${formatAmount(item.balance)}元）"
}

/** The date part of a picked or stored date-time; the page's date when there is none. */
internal fun getDateOnly(date: MutableState<String>, raw: String): String = raw.trim().substringBefore(' ').ifBlank { date.value }

internal fun chooseImages(
    moneyKeyboardController: KeyboardCustomController, imageUploads: List<CoordinatedImageUpload>, routeState: MutableState<HecheRouteState>,
    overviewAuthStore: MutableState<Boolean>, overviewTipMuteUntil: MutableLongState, heche: MutableState<HecheEntry>, imageUploadKey: String
) {
    // Closes the keyboard even when the edit is then refused.
    moneyKeyboardController.close()
    if (!canEditHeche(routeState, overviewAuthStore, overviewTipMuteUntil)) return
    // Only unfinished uploads count here. For example, 5 images and 2 pending uploads leave 2
    // picks.
    val count = 9 - heche.value.imgList.size - imageUploads.count { !it.success }
    if (count <= 0) return
    Uni.chooseImage(count) { uris -> ReliableImageUploadCoordinator.enqueue(imageUploadKey, uris) }
}

internal fun deleteImage(
    routeState: MutableState<HecheRouteState>, overviewAuthStore: MutableState<Boolean>, overviewTipMuteUntil: MutableLongState,
    heche: MutableState<HecheEntry>, isLoaded: MutableState<Boolean>, isUpt: MutableState<Boolean>, index: Int
) {
    if (!canEditHeche(routeState, overviewAuthStore, overviewTipMuteUntil)) return
    // Removes by index; an out-of-range index leaves the list unchanged but still marks the entry
    // updated.
    heche.value = heche.value.copy(imgList = heche.value.imgList.filterIndexed { i, _ -> i != index })
    markUpdated(heche, isLoaded, isUpt)
}

internal fun retryImage(imageUploadKey: String, uploadId: String) {
    ReliableImageUploadCoordinator.retry(imageUploadKey, uploadId)
}

internal fun previewImage(moneyKeyboardController: KeyboardCustomController, heche: MutableState<HecheEntry>, index: Int) {
    // Closes the keyboard first so the preview is not covered.
    moneyKeyboardController.close()
    Uni.previewImage(heche.value.imgList, index)
}

internal fun onPayerPersonClick(
    routeState: MutableState<HecheRouteState>, overviewAuthStore: MutableState<Boolean>, overviewTipMuteUntil: MutableLongState, heche: MutableState<HecheEntry>,
    itemIndex: MutableState<Int>, selectorBindings: MutableState<List<EventBinding>>, scope: CoroutineScope, isLoaded: MutableState<Boolean>,
    isUpt: MutableState<Boolean>, routeKey: String, book: MutableState<HecheBookData>, date: MutableState<String>, owner: MutableState<HechePerson>,
    hecheIndex: MutableState<Int>, lastPayType: MutableState<String>, customItems: MutableState<List<HechePayTypeItem>>, showBalance: MutableState<Boolean>,
    autoFocusAllMoneyDone: MutableState<Boolean>, payTypeTarget: MutableState<String>, payTypeItemIndex: MutableState<Int>, pickerType: MutableState<String>,
    pickerItemIndex: MutableState<Int>, latestOnNavigate: State<(String, Map<String, Any?>) -> Unit>, index: Int
) {
    // Must be set before openPersonSelector, which reads pickerType to choose the target.
    pickerType.value = "items"
    openPersonSelector(routeState, overviewAuthStore, overviewTipMuteUntil, heche, itemIndex, selectorBindings, scope, isLoaded, isUpt, routeKey, book, date, owner,
        hecheIndex, lastPayType, customItems, showBalance, autoFocusAllMoneyDone, payTypeTarget, payTypeItemIndex, pickerType, pickerItemIndex, latestOnNavigate, index, "选择付款人")
}

internal fun onPayeePersonClick(
    routeState: MutableState<HecheRouteState>, overviewAuthStore: MutableState<Boolean>, overviewTipMuteUntil: MutableLongState, heche: MutableState<HecheEntry>,
    itemIndex: MutableState<Int>, selectorBindings: MutableState<List<EventBinding>>, scope: CoroutineScope, isLoaded: MutableState<Boolean>,
    isUpt: MutableState<Boolean>, routeKey: String, book: MutableState<HecheBookData>, date: MutableState<String>, owner: MutableState<HechePerson>,
    hecheIndex: MutableState<Int>, lastPayType: MutableState<String>, customItems: MutableState<List<HechePayTypeItem>>, showBalance: MutableState<Boolean>,
    autoFocusAllMoneyDone: MutableState<Boolean>, payTypeTarget: MutableState<String>, payTypeItemIndex: MutableState<Int>, pickerType: MutableState<String>,
    pickerItemIndex: MutableState<Int>, latestOnNavigate: State<(String, Map<String, Any?>) -> Unit>, index: Int
) {
    // Picks for the reback list items3.
    pickerType.value = "items3"
    openPersonSelector(routeState, overviewAuthStore, overviewTipMuteUntil, heche, itemIndex, selectorBindings, scope, isLoaded, isUpt, routeKey, book, date, owner,
        hecheIndex, lastPayType, customItems, showBalance, autoFocusAllMoneyDone, payTypeTarget, payTypeItemIndex, pickerType, pickerItemIndex, latestOnNavigate, index, "选择收款人")
}

/** The joint purchaser (合车人) of the entry, picked among the book's members (pickerType "heche"). */
internal fun bookCarHecheCreateCreatePageOnHecheItemClick(
    moneyKeyboardController: KeyboardCustomController, scope: CoroutineScope, routeState: MutableState<HecheRouteState>, overviewAuthStore: MutableState<Boolean>,
    overviewTipMuteUntil: MutableLongState, book: MutableState<HecheBookData>, heche: MutableState<HecheEntry>, selectorBindings: MutableState<List<EventBinding>>,
    isLoaded: MutableState<Boolean>, isUpt: MutableState<Boolean>, routeKey: String, date: MutableState<String>, owner: MutableState<HechePerson>,
    hecheIndex: MutableState<Int>, lastPayType: MutableState<String>, customItems: MutableState<List<HechePayTypeItem>>, showBalance: MutableState<Boolean>,
    autoFocusAllMoneyDone: MutableState<Boolean>, itemIndex: MutableState<Int>, payTypeTarget: MutableState<String>, payTypeItemIndex: MutableState<Int>,
    pickerType: MutableState<String>, pickerItemIndex: MutableState<Int>, latestOnNavigate: State<(String, Map<String, Any?>) -> Unit>
) {
    moneyKeyboardController.close()
    pickerType.value = "heche"
    // For the "heche" target, the index 0 is not used to find the current person.
    openPersonSelector(routeState, overviewAuthStore, overviewTipMuteUntil, heche, itemIndex, selectorBindings, scope, isLoaded, isUpt, routeKey, book, date, owner,
        hecheIndex, lastPayType, customItems, showBalance, autoFocusAllMoneyDone, payTypeTarget, payTypeItemIndex, pickerType, pickerItemIndex, latestOnNavigate, 0, "选择合车人")
}

/**
 * Opens the book's member selector for the joint purchaser (pickerType "heche"), the payer of a transfer (pickerType "items") or the payee of a reback
 * ("items3"); the member picked goes into that item and the page's state is kept as a snapshot for its return.
 */
private fun openPersonSelector(
    routeState: MutableState<HecheRouteState>, overviewAuthStore: MutableState<Boolean>, overviewTipMuteUntil: MutableLongState, heche: MutableState<HecheEntry>,
    itemIndex: MutableState<Int>, selectorBindings: MutableState<List<EventBinding>>, scope: CoroutineScope, isLoaded: MutableState<Boolean>,
    isUpt: MutableState<Boolean>, routeKey: String, book: MutableState<HecheBookData>, date: MutableState<String>, owner: MutableState<HechePerson>,
    hecheIndex: MutableState<Int>, lastPayType: MutableState<String>, customItems: MutableState<List<HechePayTypeItem>>, showBalance: MutableState<Boolean>,
    autoFocusAllMoneyDone: MutableState<Boolean>, payTypeTarget: MutableState<String>, payTypeItemIndex: MutableState<Int>, pickerType: MutableState<String>,
    pickerItemIndex: MutableState<Int>, latestOnNavigate: State<(String, Map<String, Any?>) -> Unit>, index: Int, title: String
) {
    // A refused edit subscribes nothing and does not navigate.
    if (!canEditHeche(routeState, overviewAuthStore, overviewTipMuteUntil)) return
    itemIndex.value = index
    pickerItemIndex.value = index
    // Target and index are captured by the listener below, so its answer lands where this call
    // pointed.
    val target = pickerType.value
    // Prefills the selector with the current person, or an empty HechePerson when the item is
    // missing.
    val current = if (target == "heche") heche.value.hechePerson else (if (target == "items3") heche.value.items3 else heche.value.items).getOrNull(index)?.payer ?: HechePerson()
    // One event name per route, so at most one person listener is live per page.
    val event = "heche-create-person-$routeKey"
    // Any earlier listener on this event is removed before subscribing again.
    selectorBindings.value.filter { it.key == event }.forEach { EventUtil.off(it.key, it.subscriptionId) }
    val subscriptionId = EventUtil.on(event) { data ->
        val person = toHechePerson(data)
        // The picked person is written before the update coroutine starts.
        if (target == "heche") heche.value = heche.value.copy(hechePerson = person) else updateHecheItem(heche, target, index) { it.copy(payer = person) }
        scope.launch {
            openSelectorSubscriptionUpdate(person, book, heche, isLoaded, isUpt, routeKey, routeState, date, owner, hecheIndex, lastPayType, customItems, showBalance,
                autoFocusAllMoneyDone, overviewAuthStore, overviewTipMuteUntil, itemIndex, payTypeTarget, payTypeItemIndex, pickerType, pickerItemIndex)
        }
    }
    // The list keeps one binding per event key, so dispose can unsubscribe each one.
    selectorBindings.value = selectorBindings.value.filter { it.key != event } + EventBinding(event, subscriptionId)
    // Marked before navigating, so the dispose that follows keeps the bindings.
    HecheCreatePageStateCache.markChildNavigating()
    latestOnNavigate.value("pages/book/common/selector_contact/selector_contact",
        mapOf("title" to title, "event" to event, "bookId" to book.value.bookId, "item" to current.toPlainMap()))
}

/** A member named in the book under a remark is shown by it. */
internal fun syncPersonNameByBookRemark(book: MutableState<HecheBookData>, person: HechePerson) {
    // Matches only positive user ids; a blank remark keeps the existing name.
    val remark = book.value.contacts.firstOrNull { it["userId"].asHecheLong() == person.userId && person.userId > 0L }?.get("remarks").asHecheString()
    // Changes the given person in place.
    if (remark.isNotBlank()) person.name = remark
}

internal fun savePageSnapshot(
    routeKey: String, routeState: MutableState<HecheRouteState>, book: MutableState<HecheBookData>, date: MutableState<String>, owner: MutableState<HechePerson>,
    heche: MutableState<HecheEntry>, hecheIndex: MutableState<Int>, lastPayType: MutableState<String>, customItems: MutableState<List<HechePayTypeItem>>,
    showBalance: MutableState<Boolean>, isLoaded: MutableState<Boolean>, isUpt: MutableState<Boolean>, autoFocusAllMoneyDone: MutableState<Boolean>,
    overviewAuthStore: MutableState<Boolean>, overviewTipMuteUntil: MutableLongState, itemIndex: MutableState<Int>, payTypeTarget: MutableState<String>,
    payTypeItemIndex: MutableState<Int>, pickerType: MutableState<String>, pickerItemIndex: MutableState<Int>
) {
    // HecheCreatePageSnapshot is built from positional arguments, so this order must match its
    // constructor. History, bindings and controllers are not saved.
    HecheCreatePageStateCache.save(
        HecheCreatePageSnapshot(routeKey, routeState.value, book.value, date.value, owner.value, heche.value, hecheIndex.value, lastPayType.value,
            customItems.value, showBalance.value, isLoaded.value, isUpt.value, autoFocusAllMoneyDone.value, overviewAuthStore.value,
            overviewTipMuteUntil.longValue, itemIndex.value, payTypeTarget.value, payTypeItemIndex.value, pickerType.value, pickerItemIndex.value)
    )
}

/** The pay account of a transfer ("items") or reback ("items3") item, picked from the book's accounts. */
private fun openPayTypeSelector(
    heche: MutableState<HecheEntry>, book: MutableState<HecheBookData>, target: String, index: Int, payTypeTarget: MutableState<String>,
    payTypeItemIndex: MutableState<Int>, selectorBindings: MutableState<List<EventBinding>>, isUpt: MutableState<Boolean>,
    latestOnNavigate: State<(String, Map<String, Any?>) -> Unit>
) {
    // Stored in page state before the item lookup. The listener reads these at answer time, so a
    // later open moves where an earlier answer lands.
    payTypeTarget.value = target
    payTypeItemIndex.value = index
    // A missing item ends the call without subscribing or navigating.
    val item = (if (target == "items3") heche.value.items3 else heche.value.items).getOrNull(index) ?: return
    // Keyed by book id rather than route, and replaced on every open.
    val event = "heche-create-paytype-${book.value.bookId}"
    selectorBindings.value.filter { it.key == event }.forEach { EventUtil.off(it.key, it.subscriptionId) }
    val subscriptionId = EventUtil.on(event) { data ->
        val row = data.asHecheMap().orEmpty()
        updateHecheItem(heche, payTypeTarget.value, payTypeItemIndex.value) {
            // The name is taken from itemName, then name, then "其他"; the id comes from the row's
            // id.
            it.copy(payType = row["itemName"].asHecheString(row["name"].asHecheString()).ifBlank { "其他" }, payTypeId = row["id"].asHecheLong())
        }
        isUpt.value = true
    }
    selectorBindings.value = selectorBindings.value.filter { it.key != event } + EventBinding(event, subscriptionId)
    HecheCreatePageStateCache.markChildNavigating()
    // Reback accounts are requested with status "支出" and transfer accounts with "收入"; the current
    // account prefills the selector.
    latestOnNavigate.value("pages/book/common/paytype_selector/paytype_selector",
        mapOf("callbackId" to event, "type" to "payType", "status" to if (target == "items3") "支出" else "收入", "curItem" to item.payType,
            "curItemId" to item.payTypeId, "book" to mapOf("bookId" to book.value.bookId, "bookRole" to book.value.bookRole, "managerRole" to book.value.managerRole)))
}
