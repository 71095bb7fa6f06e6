/*
 * Edits one approval flow: its name, starters, five numbered levels, the last level and the
 * copies. It opens in add or edit mode from the approval settings page. All edits go into one
 * settingState, and isUpdatedState records that something changed. A new flow is sent in one
 * addFlow request. An existing flow saves starter changes and level renames right away, and saves
 * the rest through uptFlow. People are picked on the multi-contact page. Before navigating there,
 * the form is saved in CreatePageStateCache under pageStateKey, and a listener is registered on a
 * per-level callback key. When the page is rebuilt from that snapshot, picks that came back while
 * it was away are read from sticky events. Leaving through exitPage clears the cache entry.
 */
package cn.valrorio.book.pages.book.manage.appr.create

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * The route receives a title, the book id, the current people and the event key to answer on.
 */
private const val PERSON_SELECTOR_ROUTE = "pages/book/common/muti_contact/muti_contact"
/**
 * Seven rows: levels 1–5, the last level (6) and the copies (7).
 */
private const val LEVEL_COUNT = 7

/**
 * 新建/编辑审批流程 (from the approval settings: isAdd, type, bookId, setting, flowChangedEvent): the starters, five
 * approval levels, the last level and the copies. A new flow is saved with apprflow/addFlow; an existing one saves its
 * starters at once and its levels with apprflow/uptFlow, and may be switched on/off or deleted. The person picks come
 * back from the multi-contact page on a key per level; the form is kept in [CreatePageStateCache] while it is open.
 */
@Composable
fun BookManageApprCreatePage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    // Saves, toggles, deletes and starter saves all run in this scope.
    val scope = rememberCoroutineScope()
    val initial = remember(params) { toCreateInitialState(params) }
    // Identifies one form. For example, book 12, a new flow with id 0 and type 1 give
    // "book_manage_appr_create|12|0|1".
    val pageStateKey = "book_manage_appr_create|${initial.bookId}|${initial.setting.id}|${initial.type}"
    // When the cache returns a snapshot for this key, every field below starts from it instead of
    // from the route.
    val snapshot = remember { CreatePageStateCache.takeForChildReturn(pageStateKey) }
    val isAddState = remember { mutableStateOf(snapshot?.isAdd ?: initial.isAdd) }
    val typeState = remember { mutableIntStateOf(snapshot?.type ?: initial.type) }
    val bookIdState = remember { mutableLongStateOf(snapshot?.bookId ?: initial.bookId) }
    val settingState = remember { mutableStateOf(snapshot?.setting ?: initial.setting) }
    val contactsState = remember { mutableStateOf(snapshot?.contacts ?: initial.contacts) }
    // A fresh page starts unchanged. A restored one keeps the flag it had before leaving.
    val isUpdatedState = remember { mutableStateOf(snapshot?.isUpdated ?: false) }
    // Restores the scroll position saved before opening the picker.
    val listState = rememberLazyListState(snapshot?.scrollIndex ?: 0, snapshot?.scrollOffset ?: 0)
    // Maps a callback key to the handle from EventUtil.on, so the same key can be unsubscribed
    // before it is registered again.
    val pickerSubscriptions = remember { mutableMapOf<String, String>() }
    val redColor = colorResource(R.color.color_C40000)
    val setting = settingState.value

    // Runs once. Only a restored page looks for sticky picker results.
    DisposableEffect(Unit) {
        // Picks made while this page was away are applied from the sticky results of the multi-contact page.
        if (snapshot != null) {
            // Starters go through applyStarters, so for a saved flow they are also posted to the
            // server, not only put in the form.
            EventUtil.consumeSticky(pickerCallbackKey(settingState, bookIdState, typeState, "starter"))?.let {
                applyStarters(toPersons(it), settingState, isUpdatedState, isAddState, bookIdState, scope, initial.flowChangedEvent, typeState)
            }
            // Applies any other pending level picks to the form.
            applyPendingPicks(settingState, bookIdState, typeState, isUpdatedState)
        }
        // The returned disposer is this effect's dispose result and gets the subscriptions and the
        // key.
        PickerSubscriptionsDisposer(pickerSubscriptions, pageStateKey)
    }

    // Checks run in order: first a non-blank name, then at least one person on level 1. The first
    // failure shows a toast and stops the save.
    fun save() {
        val current = settingState.value
        if (current.name.isBlank()) {
            Uni.showToast("请输入审批流程名称")
            return
        }
        if (levelAt(current, 1).persons.isEmpty()) {
            Uni.showToast("请设置第1级审批人")
            return
        }
        // Loading is shown inside the coroutine and hidden before any result toast.
        scope.launch {
            Uni.showLoading()
            val response = runCatching {
                // The endpoint depends on the mode. The tab type is sent as an extra field with
                // the flow.
                submitRequest(if (isAddState.value) "apprflow/addFlow" else "apprflow/uptFlow", currentUserId(), mapOf("type" to typeState.intValue), settingState, bookIdState)
            }.getOrNull()
            Uni.hideLoading()
            // A null response means the request threw, which is reported as a network error.
            if (response == null) {
                Uni.showFailToast("网络异常，请稍后再试")
            } else if (responseCode(response) != 200) {
                Uni.showFailToast(responseMessage(response, "保存失败"))
            } else {
                Uni.showSuccessToast("保存成功")
                // The list page is told to reload before this page waits one second and closes.
                notifyFlowChanged(initial.flowChangedEvent, typeState)
                delay(1000)
                // Leaving clears the cached form, so the next open starts from the route.
                exitPage(pageStateKey, onBack)
            }
        }
    }

    Column(modifier = Modifier.fillMaxSize().background(colorResource(R.color.color_F0F0F0))) {
        // An existing flow shows its own name as the title.
        NavBar(
            title = if (isAddState.value) "新建审批流程" else setting.name,
            rightText = "保存",
            onBackClick = { exitPage(pageStateKey, onBack) },
            onRightClick = ::save
        )
        LazyColumn(modifier = Modifier.fillMaxWidth().weight(1f), state = listState) {
            item {
                // An empty name shows "请输入" as the row value.
                CreateRow("流程名称", setting.name.ifBlank { "请输入" }) {
                    // A blank or cancelled entry leaves the name unchanged. A kept name is stored
                    // trimmed.
                    Uni.showModal(title = "审批流程名称", content = setting.name, editable = true, placeholderText = "请输入名称", maxLength = 20) { result ->
                        if (result.confirm && result.content.isNotBlank()) {
                            settingState.value = settingState.value.copy(name = result.content.trim())
                            setIsUpdated(isUpdatedState, true)
                        }
                    }
                }
                // The row lists the starters' names joined with "、", and tapping it opens the
                // picker for starters.
                CreateRow(
                    "发起人",
                    setting.starter.joinToString("、") { it.name },
                    OpenStarterSelectorAction(
                        bookIdState, settingState, typeState, scope, isUpdatedState, initial.flowChangedEvent, pickerSubscriptions,
                        pageStateKey, contactsState, listState, isAddState, onNavigate
                    )
                )
            }
            // position 0..6 maps to level index 1..7.
            items(count = LEVEL_COUNT) { position ->
                val index = position + 1
                val level = levelAt(setting, index)
                Column(modifier = Modifier.padding(top = 10.dp).fillMaxWidth().background(colorResource(R.color.color_FFFFFF))) {
                    Row(modifier = Modifier.fillMaxWidth().height(50.dp).padding(horizontal = 15.dp), verticalAlignment = Alignment.CenterVertically) {
                        // Tapping a level's name opens the rename dialog. An unnamed level shows
                        // its default title.
                        Text(
                            text = level.name.ifBlank { levelTitle(index) },
                            color = colorResource(R.color.color_000000),
                            fontSize = displayService.getFontSize(15f).sp,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier.clickable(
                                onClick = RenameLevelAction(index, settingState, scope, isAddState, isUpdatedState, bookIdState, initial.flowChangedEvent, typeState)
                            )
                        )
                        Spacer(modifier = Modifier.weight(1f))
                        // The first level of car and daily bill flows is always on.
                        val editable = index != 1 || typeState.intValue != 0 && typeState.intValue != 1
                        Text(
                            text = if (level.check) "已开启" else "未开启",
                            color = if (level.check) redColor else colorResource(R.color.color_8B8B8B),
                            fontSize = displayService.getFontSize(14f).sp,
                            modifier = Modifier.clickable(enabled = editable, onClick = ToggleLevelAction(index, typeState, settingState, contactsState, isUpdatedState))
                        )
                    }
                    // People and the add link are shown only for a level that is switched on.
                    // Switching a level off keeps its people.
                    if (level.check) {
                        // Built once per level row, then called with each person's position.
                        val openPicker = LevelPersonPickerOpener(
                            index, settingState, bookIdState, typeState, isUpdatedState, pickerSubscriptions, pageStateKey,
                            contactsState, listState, isAddState, onNavigate
                        )
                        val deletePerson = PersonDeleter(index, settingState, isUpdatedState)
                        level.persons.forEachIndexed { personIndex, person ->
                            Row(modifier = Modifier.fillMaxWidth().height(44.dp).padding(horizontal = 15.dp), verticalAlignment = Alignment.CenterVertically) {
                                Text(
                                    text = person.name,
                                    color = colorResource(R.color.color_333333),
                                    fontSize = displayService.getFontSize(14f).sp,
                                    modifier = Modifier.weight(1f).clickable { openPicker(personIndex) }
                                )
                                Text(
                                    text = "移除",
                                    color = colorResource(R.color.color_8B8B8B),
                                    fontSize = displayService.getFontSize(13f).sp,
                                    modifier = Modifier.clickable { deletePerson(personIndex) }
                                )
                            }
                        }
                        // The copies row says add copy recipient, and every other row says add
                        // approver.
                        Text(
                            text = addTitle(setting, index),
                            color = redColor,
                            fontSize = displayService.getFontSize(14f).sp,
                            modifier = Modifier
                                .padding(start = 15.dp, bottom = 12.dp)
                                .clickable(
                                    onClick = AddPersonAction(
                                        index, settingState, bookIdState, typeState, isUpdatedState, pickerSubscriptions, pageStateKey,
                                        contactsState, listState, isAddState, onNavigate
                                    )
                                )
                        )
                    }
                }
            }
            // Switching and deleting are offered only for a flow that already exists on the
            // server.
            if (!isAddState.value) {
                item {
                    CreateButton(if (setting.enable) "关闭此审批流程" else "启用此审批流程") {
                        // Sends the opposite of the current enable value.
                        scope.launch { toggleFlow(!setting.enable, bookIdState, settingState, initial.flowChangedEvent, typeState, pageStateKey, onBack) }
                    }
                    CreateButton("删除此审批流程") {
                        // Deletion asks for confirmation first and shows the flow's name.
                        Uni.showModal(title = "提示", content = "确定删除${setting.name}吗？", showCancel = true) { result ->
                            if (result.confirm) {
                                scope.launch { deleteFlow(bookIdState, settingState, initial.flowChangedEvent, typeState, pageStateKey, onBack) }
                            }
                        }
                    }
                }
            }
            // Trailing space after the last row.
            item(content = `ComposableSingletons$CreateKt`.bottomSpacer)
        }
    }
}

@Composable
private fun CreateRow(label: String, value: String, onClick: () -> Unit) {
    // One tappable line with the label on the left and a single-line value on the right.
    Row(
        modifier = Modifier
            .padding(top = 1.dp)
            .fillMaxWidth()
            .height(55.dp)
            .background(colorResource(R.color.color_FFFFFF))
            .clickable(onClick = onClick)
            .padding(horizontal = 15.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(text = label, color = colorResource(R.color.color_333333), fontSize = displayService.getFontSize(15f).sp)
        Spacer(modifier = Modifier.weight(1f))
        Text(text = value, color = colorResource(R.color.color_000000), fontSize = displayService.getFontSize(15f).sp, maxLines = 1)
    }
}

@Composable
private fun CreateButton(text: String, onClick: () -> Unit) {
    Box(
        modifier = Modifier.padding(top = 10.dp).fillMaxWidth().height(50.dp).background(colorResource(R.color.color_FFFFFF)).clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Text(text = text, color = colorResource(R.color.color_C40000), fontSize = displayService.getFontSize(15f).sp)
    }
}

internal fun currentUserId(): Long = userService.runtimeUserId

internal fun bookIdValue(bookId: MutableLongState): Long = bookId.longValue

internal fun settingValue(setting: MutableState<CreateFlowSetting>): CreateFlowSetting = setting.value

internal fun currentSetting(setting: MutableState<CreateFlowSetting>): CreateFlowSetting = setting.value

internal fun setIsUpdated(isUpdated: MutableState<Boolean>, value: Boolean) {
    isUpdated.value = value
}

/**
 * Same rules as on the approval list: a non-numeric or missing code gives 0, and a blank msg falls
 * back.
 */
internal fun responseCode(response: Map<String, *>): Int = (response["code"] as? Number)?.toInt() ?: 0

internal fun responseMessage(response: Map<String, *>, fallback: String): String =
    response["msg"]?.toString()?.ifBlank { null } ?: fallback

internal fun notifyFlowChanged(flowChangedEvent: String, type: MutableIntState) {
    // No event name means no firing. The payload carries the flow's current type.
    if (flowChangedEvent.isNotBlank()) EventUtil.fire(flowChangedEvent, mapOf("type" to type.intValue))
}

internal fun exitPage(pageStateKey: String, onBack: () -> Unit) {
    // The cache is cleared before going back, so a leftover snapshot cannot refill a later visit.
    CreatePageStateCache.clear(pageStateKey)
    onBack()
}

// Levels 1-5, then the last level (6) and the copies (7).
internal fun levelAt(setting: CreateFlowSetting, index: Int): CreateFlowLevel = when (index) {
    // Any index outside 1–6, such as 0 or 8, falls through to the copies.
    1 -> setting.level1
    2 -> setting.level2
    3 -> setting.level3
    4 -> setting.level4
    5 -> setting.level5
    6 -> setting.lastLevel
    else -> setting.copies
}

/**
 * Reads the level at index, applies change to it, and writes it back into the matching field of a
 * copied setting. It always marks the form as changed.
 */
internal fun withLevel(
    setting: MutableState<CreateFlowSetting>,
    isUpdated: MutableState<Boolean>,
    index: Int,
    change: (CreateFlowLevel) -> CreateFlowLevel
) {
    val current = setting.value
    val level = change(levelAt(current, index))
    setting.value = when (index) {
        1 -> current.copy(level1 = level)
        2 -> current.copy(level2 = level)
        3 -> current.copy(level3 = level)
        4 -> current.copy(level4 = level)
        5 -> current.copy(level5 = level)
        6 -> current.copy(lastLevel = level)
        else -> current.copy(copies = level)
    }
    setIsUpdated(isUpdated, true)
}

internal fun toggleLevel(
    type: MutableIntState,
    setting: MutableState<CreateFlowSetting>,
    contacts: MutableState<List<CreateFlowPerson>>,
    isUpdated: MutableState<Boolean>,
    index: Int
) {
    // Matches the editable check in the row, so level 1 of types 0 and 1 cannot be switched off
    // through this path either.
    if (index == 1 && (type.intValue == 0 || type.intValue == 1)) return
    withLevel(setting, isUpdated, index) { it.copy(check = !it.check) }
}

internal fun deletePerson(
    isUpdated: MutableState<Boolean>,
    persons: List<CreateFlowPerson>,
    personIndex: Int,
    onNext: (List<CreateFlowPerson>) -> Unit
) {
    // An out-of-range index changes nothing and does not mark the form as changed.
    if (personIndex !in persons.indices) return
    // Passes on a new list without that position. The caller decides where the list goes.
    onNext(persons.filterIndexed { i, _ -> i != personIndex })
    setIsUpdated(isUpdated, true)
}

internal fun renameLevel(
    setting: MutableState<CreateFlowSetting>,
    scope: CoroutineScope,
    isAdd: MutableState<Boolean>,
    isUpdated: MutableState<Boolean>,
    bookId: MutableLongState,
    flowChangedEvent: String,
    type: MutableIntState,
    index: Int
) {
    val level = levelAt(setting.value, index)
    // The dialog is prefilled with the level's name or its default title and allows up to 10
    // characters.
    Uni.showModal(title = "修改名称", content = level.name.ifBlank { levelTitle(index) }, editable = true, maxLength = 10) { result ->
        val name = result.content.trim()
        // A cancelled or blank entry is ignored. The name is stored trimmed.
        if (!result.confirm || name.isBlank()) return@showModal
        // A saved flow renames its level on the server at once; a new one keeps the name until it is saved.
        if (isAdd.value) {
            withLevel(setting, isUpdated, index) { it.copy(name = name) }
        } else {
            scope.launch { renameLevelFlow(index, bookId, name, setting, isUpdated, flowChangedEvent, type) }
        }
    }
}

/**
 * For example, book 12, flow 5, type 0, kind "level" and indexes 3 and 1 give
 * "book_manage_appr_create.pick|12|5|0|level|3-1". With no indexes, the key ends with "|".
 */
internal fun pickerCallbackKey(
    setting: MutableState<CreateFlowSetting>,
    bookId: MutableLongState,
    type: MutableIntState,
    kind: String,
    vararg indexes: Int
): String = "book_manage_appr_create.pick|${bookId.longValue}|${setting.value.id}|${type.intValue}|$kind|${indexes.joinToString("-")}"

/**
 * For example, an unnamed level 2 with personIndex 0 gives "第2级审批第1人".
 */
internal fun levelPersonPickerTitle(setting: CreateFlowSetting, index: Int, personIndex: Int): String =
    "${levelAt(setting, index).name.ifBlank { levelTitle(index) }}第${personIndex + 1}人"

/**
 * Only the copies row (index 7) gets the copy-recipient label.
 */
internal fun addTitle(setting: CreateFlowSetting, index: Int): String = if (index == LEVEL_COUNT) "+ 添加抄送人" else "+ 添加审批人"

/**
 * Indexes 1–5 give "第N级审批".
 */
private fun levelTitle(index: Int): String = when (index) {
    6 -> "最后一级审批"
    LEVEL_COUNT -> "抄送人"
    else -> "第${index}级审批"
}

/**
 * Subscribes onPicked on callbackKey, saves a snapshot of the whole form under pageStateKey, and
 * then navigates. The snapshot is written before navigating so it exists when the page is rebuilt.
 */
internal fun openPersonSelector(
    bookId: MutableLongState,
    pickerSubscriptions: MutableMap<String, String>,
    pageStateKey: String,
    contacts: MutableState<List<CreateFlowPerson>>,
    listState: LazyListState,
    isAdd: MutableState<Boolean>,
    type: MutableIntState,
    setting: MutableState<CreateFlowSetting>,
    isUpdated: MutableState<Boolean>,
    onNavigate: (String, Map<String, Any?>) -> Unit,
    callbackKey: String,
    title: String,
    persons: List<CreateFlowPerson>,
    onPicked: (List<CreateFlowPerson>) -> Unit
) {
    // Drops an earlier listener on the same key, so one pick is never delivered twice.
    pickerSubscriptions.remove(callbackKey)?.let { EventUtil.off(callbackKey, it) }
    // The listener also consumes the sticky copy of the payload before applying it.
    pickerSubscriptions[callbackKey] = EventUtil.on(callbackKey) { payload ->
        EventUtil.consumeSticky(callbackKey)
        onPicked(toPersons(payload))
    }
    // The snapshot holds the mode, type, book, form, contacts, the changed flag and the scroll
    // position.
    CreatePageStateCache.save(
        pageStateKey,
        CreatePageSnapshot(isAdd.value, type.intValue, bookId.longValue, setting.value, contacts.value, isUpdated.value, listState.firstVisibleItemIndex, listState.firstVisibleItemScrollOffset)
    )
    CreatePageStateCache.markChildNavigating(pageStateKey)
    // The current people go out as maps with userId, name and portrait, so the picker can show
    // them as chosen.
    onNavigate(
        PERSON_SELECTOR_ROUTE,
        mapOf("title" to title, "bookId" to bookId.longValue, "curList" to persons.map { it.toRouteMap() }, "event" to callbackKey)
    )
}

/**
 * Starters use the "starter" key with no indexes and the current starters as the chosen list.
 */
internal fun openStarterSelector(
    bookId: MutableLongState,
    setting: MutableState<CreateFlowSetting>,
    type: MutableIntState,
    scope: CoroutineScope,
    isUpdated: MutableState<Boolean>,
    flowChangedEvent: String,
    pickerSubscriptions: MutableMap<String, String>,
    pageStateKey: String,
    contacts: MutableState<List<CreateFlowPerson>>,
    listState: LazyListState,
    isAdd: MutableState<Boolean>,
    onNavigate: (String, Map<String, Any?>) -> Unit
) {
    openPersonSelector(
        bookId, pickerSubscriptions, pageStateKey, contacts, listState, isAdd, type, setting, isUpdated, onNavigate,
        pickerCallbackKey(setting, bookId, type, "starter"), "选择发起人", setting.value.starter
    ) { persons -> applyStarters(persons, setting, isUpdated, isAdd, bookId, scope, flowChangedEvent, type) }
}

// A saved flow keeps its starters on the server at once (apprflow/uptStarter).
private fun applyStarters(
    persons: List<CreateFlowPerson>,
    setting: MutableState<CreateFlowSetting>,
    isUpdated: MutableState<Boolean>,
    isAdd: MutableState<Boolean>,
    bookId: MutableLongState,
    scope: CoroutineScope,
    flowChangedEvent: String,
    type: MutableIntState
) {
    // The form is updated first in both modes. A new flow only marks itself as changed and waits
    // for save.
    setting.value = setting.value.copy(starter = persons)
    if (isAdd.value) {
        setIsUpdated(isUpdated, true)
        return
    }
    // For a saved flow the change is posted right away. On failure the form still keeps the new
    // starters.
    scope.launch {
        val response = runCatching { saveStarterRequest(currentUserId(), setting.value.id, persons, bookId) }.getOrNull()
        if (response != null && responseCode(response) == 200) {
            notifyFlowChanged(flowChangedEvent, type)
        } else {
            // A null response comes from a thrown request and gets the network message. Otherwise
            // the server's message is shown, with "保存失败" as the fallback.
            Uni.showFailToast(response?.let { responseMessage(it, "保存失败") } ?: "网络异常，请稍后再试")
        }
    }
}

/**
 * Reads each sticky picker result once and writes it into the form.
 */
private fun applyPendingPicks(
    setting: MutableState<CreateFlowSetting>,
    bookId: MutableLongState,
    type: MutableIntState,
    isUpdated: MutableState<Boolean>
) {
    // A pending starter pick only updates the form here. It is not posted.
    EventUtil.consumeSticky(pickerCallbackKey(setting, bookId, type, "starter"))?.let {
        setting.value = setting.value.copy(starter = toPersons(it))
        setIsUpdated(isUpdated, true)
    }
    // For each level, the whole-level key is checked first and then one key per current person.
    // The first payload found replaces that level's people.
    for (index in 1..LEVEL_COUNT) {
        val keys = listOf(pickerCallbackKey(setting, bookId, type, "level", index)) +
            levelAt(setting.value, index).persons.indices.map { pickerCallbackKey(setting, bookId, type, "level", index, it) }
        keys.firstNotNullOfOrNull { EventUtil.consumeSticky(it) }?.let { withLevel(setting, isUpdated, index, SetLevelPersons(toPersons(it))) }
    }
}

/**
 * The same map shape serves as picker route data and as submit data.
 */
internal fun CreateFlowPerson.toRouteMap(): Map<String, Any> = mapOf("userId" to userId, "name" to name, "portrait" to portrait)

private fun CreateFlowLevel.toSubmitMap(): Map<String, Any> = mapOf("name" to name, "check" to check, "persons" to persons.map { it.toRouteMap() })

/**
 * The full flow as a request body, with the user and book ids added.
 */
internal fun CreateFlowSetting.toSubmitMap(userId: Long, bookId: Long): Map<String, Any> = mapOf(
    "userId" to userId,
    "bookId" to bookId,
    "id" to id,
    "name" to name,
    "enable" to enable,
    "starter" to starter.map { it.toRouteMap() },
    "level1" to level1.toSubmitMap(),
    "level2" to level2.toSubmitMap(),
    "level3" to level3.toSubmitMap(),
    "level4" to level4.toSubmitMap(),
    "level5" to level5.toSubmitMap(),
    "lastLevel" to lastLevel.toSubmitMap(),
    "copies" to copies.toSubmitMap()
)

/**
 * isAdd is true unless the route passes exactly false. Without a setting, a blank flow of the
 * route's type is used.
 */
private fun toCreateInitialState(params: Map<String, Any?>): CreateInitialState {
    val type = (params["type"] as? Number)?.toInt() ?: 0
    val setting = toRecord(params["setting"])?.let(::toFlowSetting) ?: CreateFlowSetting(type = type)
    return CreateInitialState(
        isAdd = params["isAdd"] != false,
        type = type,
        bookId = (params["bookId"] as? Number)?.toLong() ?: 0L,
        setting = setting,
        flowChangedEvent = params["flowChangedEvent"]?.toString().orEmpty()
    )
}

/**
 * Unlike the approval list, a missing enable counts as on. A missing level1 defaults to switched
 * on.
 */
private fun toFlowSetting(row: Map<String, Any?>): CreateFlowSetting {
    fun level(key: String, default: CreateFlowLevel): CreateFlowLevel {
        val source = toRecord(row[key]) ?: return default
        return CreateFlowLevel(source["name"]?.toString().orEmpty(), source["check"] == true, toPersons(source["persons"]))
    }
    return CreateFlowSetting(
        id = (row["id"] as? Number)?.toLong() ?: 0L,
        name = row["name"]?.toString().orEmpty(),
        enable = row["enable"] != false,
        type = (row["type"] as? Number)?.toInt() ?: 0,
        starter = toPersons(row["starter"]),
        level1 = level("level1", CreateFlowLevel(check = true)),
        level2 = level("level2", CreateFlowLevel()),
        level3 = level("level3", CreateFlowLevel()),
        level4 = level("level4", CreateFlowLevel()),
        level5 = level("level5", CreateFlowLevel()),
        lastLevel = level("lastLevel", CreateFlowLevel()),
        copies = level("copies", CreateFlowLevel()),
        members = (row["members"] as? Number)?.toInt() ?: 0,
        used = row["used"] == true,
        layer = (row["layer"] as? Number)?.toInt() ?: 0
    )
}

/**
 * Accepts a list or a JSONArray. Any other value gives an empty list, and entries that are not
 * records are dropped.
 */
private fun toPersons(value: Any?): List<CreateFlowPerson> {
    val list = when (value) {
        is List<*> -> value
        is JSONArray -> (0 until value.length()).map { value.opt(it) }
        else -> emptyList()
    }
    return list.mapNotNull { item ->
        toRecord(item)?.let {
            CreateFlowPerson((it["userId"] as? Number)?.toLong() ?: 0L, it["name"]?.toString().orEmpty(), it["portrait"]?.toString().orEmpty())
        }
    }
}

/**
 * Map keys are turned into strings. JSON objects are read key by key with opt.
 */
private fun toRecord(value: Any?): Map<String, Any?>? = when (value) {
    is Map<*, *> -> value.entries.associate { (k, v) -> k.toString() to v }
    is JSONObject -> value.keys().asSequence().associateWith { value.opt(it) }
    else -> null
}
