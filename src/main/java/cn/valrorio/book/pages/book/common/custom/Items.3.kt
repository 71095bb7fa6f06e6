package cn.valrorio.book.pages.book.common.custom

import androidx.compose.runtime.MutableState
import cn.valrorio.common.utils.EventUtil

//默认空回调
internal fun emptyAction() = Unit

internal fun emptySelection(name: String, extra: Map<*, *>) = Unit

//根据页面标识设置输入提示，返回单据类型
private fun updateStatusAndPlaceholder(
    type: MutableState<String>,
    select: MutableState<String>,
    placeholder: MutableState<String>
): String {
    return when (type.value) {
        "newCar", "car", "daily" -> {
            // Any selection other than the expense prompt, even a blank one, counts as income.
            val status = if (select.value != "选择支出项目") "收入" else "支出"
            placeholder.value = if (select.value == "选择支出项目") "填写支出项目" else "填写收入项目"
            status
        }

        "payType" -> {
            placeholder.value = "填写支付方式"
            "全部"
        }

        "label" -> {
            placeholder.value = "填写车辆标签"
            "全部"
        }

        "vehicletype" -> {
            placeholder.value = "填写车辆类型"
            "全部"
        }

        "soldCost" -> {
            placeholder.value = "填写支出项目"
            "全部"
        }

        "soldName" -> {
            placeholder.value = "填写售后主题"
            "全部"
        }

        "soldSale" -> {
            placeholder.value = "填写收入项目"
            "全部"
        }

        "soldShop" -> {
            placeholder.value = "填写售后门店"
            "全部"
        }

        "bookDetail" -> {
            val status = if (select.value != "选择投入事项") "收入" else "支出"
            placeholder.value = if (select.value == "选择投入事项") "填写支出项目" else "填写收入项目"
            status
        }

        "customerSource" -> {
            placeholder.value = "填写客户来源"
            "全部"
        }

        "carChannel" -> {
            placeholder.value = "填写收车渠道"
            "全部"
        }

        else -> "全部"
    }
}

//回调key为空时不发送
private fun emitCallbackValue(callbackKey: MutableState<String>, value: Any) {
    // A blank key means no listener, so no sticky event is posted.
    if (callbackKey.value.isBlank()) {
        return
    }
    EventUtil.fireSticky(callbackKey.value, value)
}

private fun emitObjectValue(callbackKey: MutableState<String>, id: Long, name: String) {
    emitCallbackValue(callbackKey, mapOf("id" to id, "name" to name))
}

private fun emitTextValue(callbackKey: MutableState<String>, text: String) {
    emitCallbackValue(callbackKey, text)
}

//部分页面回调对象（id + name），其余只回调名称
internal fun emitSelectValue(
    type: MutableState<String>,
    callbackKey: MutableState<String>,
    id: Long,
    name: String
) {
    // These types get an id and name map; all others get the name only.
    if (setOf("car", "newCar", "daily", "label", "customerSource", "carChannel").contains(type.value)) {
        emitObjectValue(callbackKey, id, name)
        return
    }
    emitTextValue(callbackKey, name)
}

//当前选中项不在列表中：清空选中并通知
private fun onCurrentMissed(
    current: MutableState<String>,
    currentId: MutableState<Long>,
    type: MutableState<String>,
    callbackKey: MutableState<String>,
    inputText: MutableState<String>,
    searchText: MutableState<String>
) {
    // Read before clearing; checking after the reset below would always see an empty name and zero
    // id.
    val hadValue = current.value.trim().isNotEmpty() || currentId.value != 0L
    current.value = ""
    currentId.value = 0L
    // Only these two types send a reset (id 0, empty name), and only when something was actually
    // selected.
    if ((type.value == "carChannel" || type.value == "customerSource") && hadValue) {
        emitObjectValue(callbackKey, 0L, "")
    }
    // Runs after the clear, so both texts become empty.
    inputText.value = current.value
    searchText.value = current.value
}

//在列表中按名称（或按ID）查找当前选中项
private fun applyCurrentItemInList(
    current: MutableState<String>,
    currentId: MutableState<Long>,
    type: MutableState<String>,
    callbackKey: MutableState<String>,
    inputText: MutableState<String>,
    searchText: MutableState<String>,
    list: List<CustomItemsOption>,
    matchById: Boolean
) {
    // The first list entry wins. An id match is tried only when matchById is set and the id is
    // non-zero, since 0 means no selection.
    val matched = list.firstOrNull { option ->
        option.itemName == current.value ||
            (matchById && currentId.value != 0L && option.id == currentId.value)
    }
    if (matched != null) {
        // Taking the list's name means an id match also picks up a changed name.
        current.value = matched.itemName
        return
    }
    onCurrentMissed(current, currentId, type, callbackKey, inputText, searchText)
}
