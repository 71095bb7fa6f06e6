package cn.valrorio.finance.pages.bookset.subjects.setting

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

// 判断科目是否已与当前项目绑定（借方看 jie，贷方看 dai）
internal fun linkedByDefault(
    jieState: MutableState<String>,
    bindItemsState: MutableState<List<SettingBindItem>>,
    itemNameState: MutableState<String>,
    daiState: MutableState<String>,
    item: SettingSubItem
): Boolean {
    if (item.code.isBlank()) return false
    // Debit is checked first, so a code equal to both debit and credit is matched only against
    // bind.jie.
    if (subjectsSettingPageJie(jieState) == item.code) {
        val jieList = subjectsSettingPageBindItems(bindItemsState)
        if (jieList.isEmpty()) return false
        // A bind counts only when the code and the current item name both match the same entry.
        return jieList.any { bind -> bind.jie == item.code && bind.item == subjectsSettingPageName(itemNameState) }
    }
    if (subjectsSettingPageDai(daiState) == item.code) {
        val daiList = subjectsSettingPageBindItems(bindItemsState)
        if (daiList.isEmpty()) return false
        return daiList.any { bind -> bind.dai == item.code && bind.item == subjectsSettingPageName(itemNameState) }
    }
    return false
}

/**
 * 科目点击交互：
 * - 点击已选的借方科目 -> 清空借方
 * - 点击已选的贷方科目 -> 清空贷方
 * - 点击其他科目 -> 借方为空时填入借方，否则填入贷方
 */
private fun subjectsSettingPageOnSubjectItem(
    jieState: MutableState<String>,
    jieNameState: MutableState<String>,
    daiState: MutableState<String>,
    daiNameState: MutableState<String>,
    subListState: MutableState<Map<Int, List<SettingSubItem>>>,
    item: SettingSubItem,
) {
    if (item.code.isBlank()) return
    when {
        item.code == subjectsSettingPageJie(jieState) -> {
            subjectsSettingPageSetJie(jieState, "")
            subjectsSettingPageSetJieName(jieNameState, "")
        }

        item.code == subjectsSettingPageDai(daiState) -> {
            subjectsSettingPageSetDai(daiState, "")
            subjectsSettingPageSetDaiName(daiNameState, "")
        }

        // Once a debit subject is set, every further new subject replaces the credit one rather
        // than the debit.
        subjectsSettingPageJie(jieState).isBlank() -> {
            subjectsSettingPageSetJie(jieState, item.code)
            subjectsSettingPageSetJieName(jieNameState, item.fullName)
        }

        else -> {
            subjectsSettingPageSetDai(daiState, item.code)
            subjectsSettingPageSetDaiName(daiNameState, item.fullName)
        }
    }
    // Selection flags in the subject list are rebuilt from debit and credit after every branch,
    // including the clearing ones.
    subjectsSettingPageSyncSubjectSelected(subListState, jieState, daiState)
}

/**
 * 借贷互换：
 * - 点击已选的借方科目 -> 移到贷方，原贷方科目（如有）移到借方
 * - 点击已选的贷方科目 -> 移到借方，原借方科目（如有）移到贷方
 */
internal fun toggleDebitCredit(
    jieState: MutableState<String>,
    daiState: MutableState<String>,
    jieNameState: MutableState<String>,
    daiNameState: MutableState<String>,
    subListState: MutableState<Map<Int, List<SettingSubItem>>>,
    item: SettingSubItem,
) {
    if (item.code.isBlank()) return
    when {
        subjectsSettingPageJie(jieState) == item.code -> {
            // With no credit subject the debit one just moves across and the debit side becomes
            // empty.
            if (subjectsSettingPageDai(daiState).isBlank()) {
                subjectsSettingPageSetJie(jieState, "")
                subjectsSettingPageSetJieName(jieNameState, "")
                subjectsSettingPageSetDai(daiState, item.code)
                subjectsSettingPageSetDaiName(daiNameState, item.fullName)
            } else {
                // Both old debit values are read before the credit side is overwritten; swapping
                // the order would copy the new code back into the debit side.
                val oldDaiCode = subjectsSettingPageDai(daiState)
                val oldDaiName = subjectsSettingPageDaiName(daiNameState)
                subjectsSettingPageSetDai(daiState, item.code)
                subjectsSettingPageSetDaiName(daiNameState, item.fullName)
                subjectsSettingPageSetJie(jieState, oldDaiCode)
                subjectsSettingPageSetJieName(jieNameState, oldDaiName)
            }
        }
        // If the item is neither the debit nor the credit subject, no branch runs and only the
        // selection sync below takes effect.
        subjectsSettingPageDai(daiState) == item.code -> {
            if (subjectsSettingPageJie(jieState).isBlank()) {
                subjectsSettingPageSetDai(daiState, "")
                subjectsSettingPageSetDaiName(daiNameState, "")
                subjectsSettingPageSetJie(jieState, item.code)
                subjectsSettingPageSetJieName(jieNameState, item.fullName)
            } else {
                val oldJieCode = subjectsSettingPageJie(jieState)
                val oldJieName = subjectsSettingPageJieName(jieNameState)
                subjectsSettingPageSetJie(jieState, item.code)
                subjectsSettingPageSetJieName(jieNameState, item.fullName)
                subjectsSettingPageSetDai(daiState, oldJieCode)
                subjectsSettingPageSetDaiName(daiNameState, oldJieName)
            }
        }
    }
    subjectsSettingPageSyncSubjectSelected(subListState, jieState, daiState)
}

private fun subjectsSettingPageOnSettingItem(
    state: MutableState<Map<Int, List<SettingSubItem>>>,
    groupKey: Int,
    index: Int
) {
    val current = subjectsSettingPageGetSubList(state, groupKey).toMutableList()
    // An index outside the group's list is ignored without any change.
    val selected = current.getOrNull(index) ?: return
    // A new list is built and written back instead of editing in place, so the state receives a
    // new value.
    current[index] = selected.copy(selected = !selected.selected)
    subjectsSettingPageSetSubList(state, groupKey, current)
}

private fun subjectsSettingPageOnCustomSettingChange(
    state: MutableState<Map<Int, List<SettingSubItem>>>,
    groupKey: Int,
    index: Int,
    customText: String
) {
    val current = subjectsSettingPageGetSubList(state, groupKey).toMutableList()
    val selected = current.getOrNull(index) ?: return
    current[index] = selected.copy(customName = customText)
    subjectsSettingPageSetSubList(state, groupKey, current)
}

// 分组 < 6 或 100 为借贷科目选择，其余分组为设置项多选
private fun subjectsSettingPageOnItem(
    subListState: MutableState<Map<Int, List<SettingSubItem>>>,
    jieState: MutableState<String>,
    jieNameState: MutableState<String>,
    daiState: MutableState<String>,
    daiNameState: MutableState<String>,
    item: SettingSubItem,
    groupKey: Int,
    index: Int,
) {
    // Groups below 6 and group 100 pick debit or credit subjects; every other group toggles
    // setting options by index.
    if (groupKey < 6 || groupKey == 100) {
        subjectsSettingPageOnSubjectItem(jieState, jieNameState, daiState, daiNameState, subListState, item)
    } else {
        subjectsSettingPageOnSettingItem(subListState, groupKey, index)
    }
}

private suspend fun saveBind(
    onSaved: () -> Unit,
    logger: Logger,
    userId: Long,
    typeState: MutableIntState,
    bookIdState: MutableState<Long>,
    booksetState: MutableState<SettingBooksetInfo>,
    nameState: MutableState<String>,
    jieState: MutableState<String>,
    daiState: MutableState<String>,
) {
    if (!subjectsSettingPageHasSettingRequestParams(
            userId,
            typeState,
            bookIdState,
            booksetState,
            nameState
        )
    ) {
        Uni.showToast("参数错误，请返回重试")
        return
    }
    // Saving is allowed with only a credit subject; the check blocks only the case where both
    // sides are empty.
    if (subjectsSettingPageJie(jieState).isBlank() && subjectsSettingPageDai(daiState).isBlank()) {
        Uni.showToast("请选择借方科目")
        return
    }
    try {
        Uni.showLoading()
        // The request runs on the IO dispatcher, while the toasts after it run in the caller's
        // context.
        val response = withContext(Dispatchers.IO) {
            val body = mapOf(
                "uid" to userId,
                "type" to subjectsSettingPageType(typeState),
                "bookId" to subjectsSettingPageBookId(bookIdState),
                "bsId" to subjectsSettingPageBookset(booksetState).bsId,
                "jie" to subjectsSettingPageJie(jieState),
                "dai" to subjectsSettingPageDai(daiState),
                "item" to subjectsSettingPageName(nameState)
            )
            httpManager.post(
                "finance/subject/bind/item",
                body
            )
        }
        if (response.responseCode() == 200) {
            Uni.showToast("保存成功")
            // Waits one second so the success toast is visible before onSaved runs.
            delay(1000)
            onSaved()
        } else {
            // Uses the server's msg, falling back to a fixed text when msg is absent.
            Uni.showToast(response["msg"].asString("保存失败"))
        }
    } catch (e: Exception) {
        logger.error("[SubjectsSetting] 保存绑定失败", e.message ?: "")
        Uni.showToast("网络异常，请稍后再试")
    } finally {
        // Loading is hidden on success, a server error or an exception, so it never stays open.
        Uni.hideLoading()
    }
}
