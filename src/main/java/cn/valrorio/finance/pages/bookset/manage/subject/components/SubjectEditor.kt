/*
 * Edits one accounting subject through a form that adds, renames or deletes it and picks its
 * assist-check types. toSubjectEditorState turns the route params into one SubjectEditorState,
 * which the composable keeps in a single holder and replaces with a copy on every edit. A
 * LaunchedEffect fills in the assist types from the server after the state is built. Saving or
 * deleting posts the subject through subjectEditorRequest, which on a 200 answer fires the state's
 * event with the subject map and returns true so the page goes back; any other result shows a
 * toast and the page stays.
 */
package cn.valrorio.finance.pages.bookset.manage.subject.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.models.asBoolean
import cn.valrorio.common.models.asInt
import cn.valrorio.common.models.asLong
import cn.valrorio.common.models.asMap
import cn.valrorio.common.models.asString
import cn.valrorio.common.services.getBooksetManagerService
import cn.valrorio.common.services.getUserService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.finance.R
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * 科目新增/编辑: routeParam carries "event", "list" and "item" {isAdd, isDel, parent, subject, level, used, acUsed, next}
 * as the subject page sends them; a save or delete fires the event so that page reloads.
 */
@Composable
fun SubjectEditor(
    params: Map<String, Any?>,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    val scope = rememberCoroutineScope()
    // Keyed on params, so new params discard all edits; the types loaded below then land in the
    // new state.
    val state = remember(params) { mutableStateOf(params.toSubjectEditorState()) }
    LaunchedEffect(params) {
        // A failed load returns null and leaves types unchanged; the merge reads state.value when
        // the answer arrives, so edits made meanwhile are kept.
        loadSubjectEditorTypes(getUserService().getRuntimeUserId(), state.value.bsId)?.let { state.value = state.value.copy(types = it) }
    }
    // s is this composition's snapshot; the handlers that change the state read state.value, so
    // they build on the latest value.
    val s = state.value
    Column(Modifier.fillMaxSize().background(colorResource(R.color.color_F0F0F0))) {
        // In look mode no save text is shown; after a save the page goes back only when
        // saveSubjectEditor returns true.
        NavBar(title = if (s.isAdd) "新增科目" else "编辑科目", onBackClick = onBack, rightText = if (s.isLook) "" else "保存",
            onRightClick = { scope.launch { if (saveSubjectEditor(getUserService().getRuntimeUserId(), state.value)) onBack() } })
        LazyColumn(Modifier.fillMaxWidth().weight(1f)) {
            item { SubjectEditorRow("上级科目", "${s.parent.code} ${s.parent.name}".trim()) }
            item { SubjectEditorRow("科目编码", s.subject.code) }
            item {
                SubjectEditorRow("科目名称", s.subject.name, editable = !s.isLook) {
                    // Names are cut to 20 characters as they are typed.
                    state.value = state.value.copy(subject = state.value.subject.copy(name = it.take(20)))
                }
            }
            items(s.types) { type ->
                val on = type.id in s.subject.acIds
                SubjectEditorRow("辅助核算", (if (on) "✓ " else "") + type.type, onClick = {
                    if (!s.acUsed && !s.isLook) {
                        // Example: acIds [3, 5] and a tap on type 5 give [3] with isAc true; a
                        // second tap, on 3, gives [] and isAc false. Taps do nothing once acUsed
                        // is set or in look mode.
                        val ids = if (on) s.subject.acIds - type.id else s.subject.acIds + type.id
                        state.value = state.value.copy(subject = state.value.subject.copy(acIds = ids, isAc = ids.isNotEmpty()))
                    }
                })
            }
            // The delete row appears only for a deletable subject that is not in use.
            if (s.isDel && !s.used) {
                item {
                    SubjectEditorRow("", "删除科目", onClick = {
                        scope.launch { if (deleteSubjectEditor(getUserService().getRuntimeUserId(), state.value)) onBack() }
                    })
                }
            }
        }
    }
}

@Composable
private fun SubjectEditorRow(label: String, value: String, editable: Boolean = false, onClick: (() -> Unit)? = null, onChange: (String) -> Unit = {}) {
    // clickable is applied before padding, so the padded area is tappable too; without onClick the
    // row has no click handling.
    Row(Modifier.fillMaxWidth().height(44.dp).background(colorResource(R.color.color_FFFFFF))
        .let { if (onClick != null) it.clickable(onClick = onClick) else it }.padding(horizontal = 15.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.width(90.dp), color = colorResource(R.color.color_333333))
        if (editable) BasicTextField(value, onChange, Modifier.weight(1f), singleLine = true) else Text(value)
    }
}

internal fun Map<String, Any?>.toSubjectEditorState(): SubjectEditorState {
    // route and item fall back to empty maps, so a missing routeParam or item still builds a state
    // instead of failing.
    val route = this["routeParam"].asMap().orEmpty()
    val item = route["item"].asMap().orEmpty()
    val isAdd = item["isAdd"].asBoolean(this["pageMode"] == "add")
    val parent = item["parent"].asMap()?.toSubjectEditorSubjectItem() ?: SubjectEditorSubjectItem()
    val subject = item["subject"].asMap()?.toSubjectEditorSubjectItem()
        // A new subject sits under its parent, with the next free code, and takes the parent's type and side.
        ?: SubjectEditorSubjectItem(code = item["next"].asString(), parent = parent.code, type = parent.type, orien = parent.orien)
    // bsId comes from the current bookset service, not from the params; list drops entries that
    // are not maps; code keeps the subject's code as it was when the page opened.
    return SubjectEditorState(
        bsId = getBooksetManagerService().getCurrentBsId(),
        list = (route["list"] as? List<*>).orEmpty().mapNotNull { it.asMap()?.toSubjectEditorSubjectItem() },
        eventName = route["event"].asString("subject.type"),
        code = subject.code,
        isAdd = isAdd,
        isDel = item["isDel"].asBoolean(),
        isLook = item["isLook"].asBoolean(),
        parent = parent,
        subject = subject,
        used = item["used"].asBoolean(),
        acUsed = item["acUsed"].asBoolean(),
        level = item["level"].asInt(),
        next = item["next"].asString(),
    )
}

/**
 * acIds and acIgnore become empty lists when the field is missing or is not a List.
 */
private fun Map<String, Any?>.toSubjectEditorSubjectItem() = SubjectEditorSubjectItem(
    id = this["id"].asLong(), bsId = this["bsId"].asLong(), code = this["code"].asString(), key = this["key"].asString(),
    name = this["name"].asString(), orien = this["orien"].asInt(), parent = this["parent"].asString(),
    status = this["status"].asBoolean(true), type = this["type"].asInt(), isAc = this["isAc"].asBoolean(),
    isCst = this["isCst"].asBoolean(),
    acIds = (this["acIds"] as? List<*>).orEmpty().map { it.asLong() },
    acIgnore = (this["acIgnore"] as? List<*>).orEmpty().map { it.asLong() },
)

/**
 * bsId is left out here; subjectEditorRequest adds uid and bsId itself, and this same map is what
 * the fired event carries.
 */
private fun SubjectEditorSubjectItem.toMap(): Map<String, Any?> = mapOf(
    "id" to id, "code" to code, "key" to key, "name" to name, "orien" to orien, "parent" to parent, "status" to status,
    "type" to type, "isAc" to isAc, "isCst" to isCst, "acIds" to acIds, "acIgnore" to acIgnore,
)

private suspend fun loadSubjectEditorTypes(uid: Long, bsId: Long): List<SubjectEditorAssistTypeItem>? = runCatching {
    // The list position becomes the third field of each item; entries that are not maps are
    // skipped before indexing, so the indexes stay consecutive. On failure the function returns
    // null, and a cancellation shows no toast.
    val res: Map<String, Any?> = httpManager.post("finance/assistcheck/types/get", mapOf("uid" to uid, "bsId" to bsId))
    (res["data"].asMap()?.get("types") as? List<*>).orEmpty().mapNotNull { it.asMap() }.mapIndexed { index, it ->
        SubjectEditorAssistTypeItem(it["id"].asLong(), it["type"].asString(), index.toLong(), it["isDef"].asBoolean())
    }
}.onFailure { if (it !is CancellationException) Uni.showToast("网络异常，请稍后再试") }.getOrNull()

/**
 * Adds (finance/subject/add) or changes (finance/subject/upt) the subject, beside finance/subject/get:
 * the tree has no request for them.
 */
internal suspend fun saveSubjectEditor(uid: Long, state: SubjectEditorState): Boolean {
    val subject = state.subject
    // A blank name stops here, before any request is sent.
    if (subject.name.isBlank()) {
        Uni.showToast("请输入科目名称")
        return false
    }
    return subjectEditorRequest(if (state.isAdd) "finance/subject/add" else "finance/subject/upt", uid, state, "保存失败")
}

/** Deletes the subject (finance/subject/del, beside finance/subject/get). */
internal suspend fun deleteSubjectEditor(uid: Long, state: SubjectEditorState): Boolean =
    subjectEditorRequest("finance/subject/del", uid, state, "删除失败")

private suspend fun subjectEditorRequest(url: String, uid: Long, state: SubjectEditorState, failText: String): Boolean = try {
    // uid and bsId come first; the subject map has neither key, so + merges the two without
    // overwriting anything.
    val res: Map<String, Any?> = httpManager.post(url, mapOf("uid" to uid, "bsId" to state.bsId) + state.subject.toMap())
    // On 200 the event carries the same subject map that was posted, and true tells the caller to
    // go back.
    if (res["code"].asInt(res["status"].asInt()) == 200) {
        EventUtil.fire(state.eventName, state.subject.toMap())
        true
    } else {
        Uni.showToast(res["msg"].asString(failText))
        false
    }
} catch (e: CancellationException) {
    // Rethrown ahead of the general catch so that a cancelled request does not show the network
    // toast.
    throw e
} catch (e: Exception) {
    Uni.showToast("网络异常，请稍后再试")
    false
}
