/*
 * Builds the screen that creates or edits an assist-check category. The route params are turned
 * into one form state, which holds the category name and a list of property rows. Each row edit
 * copies that state with one changed value. The nav bar's save action posts the form, to the upt
 * path when an item was passed and to the add path otherwise. It then fires an event carrying the
 * form's route map and goes back only on success.
 */
package cn.valrorio.finance.pages.bookset.assistcheck.components.types.components.types_add

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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
import cn.valrorio.common.models.asString
import cn.valrorio.common.services.getBooksetManagerService
import cn.valrorio.common.services.getUserService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.finance.R
import kotlinx.coroutines.launch

/** The built-in fields every new category starts with (num, name and comment, as the create pages read them). */
internal fun defaultProps(): List<TypesAddPropState> = listOf(
    TypesAddPropState(prop = "num", name = "编码", isDef = true),
    TypesAddPropState(prop = "name", name = "名称", isDef = true),
    TypesAddPropState(prop = "comment", name = "备注", isDef = true),
)

/** 新增/编辑辅助核算类别: "item" present means edit. */
@Composable
fun ComponentsTypesAddTypesAdd(params: Map<String, Any?> = emptyMap(), onBack: () -> Unit = {}) {
    // The save runs in this composition's scope, so leaving the screen cancels a save that is
    // still running.
    val scope = rememberCoroutineScope()
    // The form is keyed on params: a new params map rebuilds it and drops any edits, while
    // recompositions with the same map keep them.
    val form = remember(params) { mutableStateOf(params.toTypesAddFormState()) }
    Column(Modifier.fillMaxSize().background(colorResource(R.color.color_F0F0F0))) {
        // The save reads form.value at tap time, and onBack runs only when saveTypesAdd returns
        // true, so a failed save leaves the user on the page with the edits intact.
        NavBar(title = form.value.navTitle, onBackClick = onBack, rightText = "保存",
            onRightClick = { scope.launch { if (saveTypesAdd(getUserService().getRuntimeUserId(), form.value)) onBack() } })
        LazyColumn(Modifier.fillMaxWidth().weight(1f)) {
            // Input is cut to 10 characters, so pasting 12 characters keeps only the first 10.
            item { TypesAddRow("类别名称", form.value.type) { form.value = form.value.copy(type = it.take(10)) } }
            // Rows are matched by position: mapIndexed replaces only the prop at this index and
            // keeps the others as they are, and the labels count from 1.
            itemsIndexed(form.value.props) { index, prop ->
                TypesAddRow("属性${index + 1}", prop.name, readOnly = prop.isDef) { value ->
                    form.value = form.value.copy(props = form.value.props.mapIndexed { i, p -> if (i == index) p.copy(name = value.take(10)) else p })
                }
            }
        }
    }
}

/**
 * The label has a fixed width of 90dp and the field fills the rest of the row; read-only rows
 * still show their value.
 */
@Composable
private fun TypesAddRow(label: String, value: String, readOnly: Boolean = false, onChange: (String) -> Unit) {
    Row(Modifier.fillMaxWidth().height(44.dp).background(colorResource(R.color.color_FFFFFF)).padding(horizontal = 15.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.width(90.dp), color = colorResource(R.color.color_333333))
        BasicTextField(value = value, onValueChange = onChange, readOnly = readOnly, singleLine = true, modifier = Modifier.weight(1f))
    }
}

/**
 * A missing or non-map item means create mode. Default props are used only when item has no props
 * list; an empty list stays empty, and non-map entries are dropped.
 */
private fun Map<String, Any?>.toTypesAddFormState(): TypesAddFormState {
    val item = this["item"] as? Map<*, *>
    val props = (item?.get("props") as? List<*>)?.mapNotNull { it as? Map<*, *> }?.map {
        TypesAddPropState(id = asLong(it["id"]), prop = asString(it["prop"]), name = asString(it["name"]), isDef = asBoolean(it["isDef"]))
    }
    // bsId comes from the current bookset at build time, not from the params.
    return TypesAddFormState(
        navTitle = if (item != null) "编辑类别" else "新增类别",
        isEdit = item != null,
        event = asString(this["event"]),
        bsId = getBooksetManagerService().getCurrentBsId(),
        id = asLong(item?.get("id")),
        type = asString(item?.get("type")),
        isDef = asBoolean(item?.get("isDef")),
        props = props ?: defaultProps(),
    )
}

/** Saves the category beside finance/assistcheck/types/get (no add/upt request in the tree), then tells the list. */
internal suspend fun saveTypesAdd(uid: Long, form: TypesAddFormState): Boolean {
    // Whitespace-only names are rejected too, and no request is sent.
    if (form.type.isBlank()) {
        Uni.showToast("请输入类别名称")
        return false
    }
    return try {
        // In map plus, keys from toRouteMap replace uid or bsId if the same key appears.
        val res: Map<String, Any?> = httpManager.post(
            if (form.isEdit) "finance/assistcheck/types/upt" else "finance/assistcheck/types/add",
            mapOf("uid" to uid, "bsId" to form.bsId) + form.toRouteMap(),
        )
        // status is passed as the fallback when code is absent.
        if (asInt(res["code"], asInt(res["status"])) != 200) {
            // An empty msg falls back to the generic failure toast.
            Uni.showToast(asString(res["msg"]).ifEmpty { "保存失败" })
            return false
        }
        // If the route gave no event name, the default one is used.
        EventUtil.fire(form.event.ifEmpty { "assistcheck.type" }, form.toRouteMap())
        true
    } catch (e: Exception) {
        Uni.showToast("网络异常，请稍后再试")
        false
    }
}
