package cn.valrorio.book.pages.book.common.custom

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun executePromptSave(
    scope: CoroutineScope, logger: Logger,
    book: MutableState<CustomEditBook>, type: MutableState<String>, title: MutableState<String>,
    parent: MutableState<String>, customItems: MutableState<List<CustomEditItem>>,
    sortList: MutableState<List<CustomEditItem>>, curItem: MutableState<CustomEditItem>,
    promptType: MutableState<String>, rawContent: String
) {
    // Input is trimmed first, so the digit rule and the blank check both ignore surrounding
    // spaces.
    val sanitized = rawContent.trim()
    // This runs before the blank check, but a blank entry has no digits, so it still falls through
    // and does nothing.
    if (requiresNoNumber(BookCommonCustomEditPageLambda31(type)) && hasNumber(sanitized)) {
        Uni.showToast("名称内不能含有数字")
        return
    }
    // A blank entry closes the prompt with no save and no toast.
    if (sanitized.isNotBlank()) {
        val name = sanitizeCustomName(sanitized)
        // The failure toast covers input that was not blank but became blank after sanitizing.
        if (name.isNotBlank()) {
            // Any prompt type other than "add" or "modify" is dropped without feedback.
            if (BookCommonCustomEditPageLambda49(promptType) == "add") {
                // The save runs in the scope, so the modal callback returns before the save
                // finishes.
                scope.launch { doAdd(logger, book, type, title, parent, customItems, sortList, name) }
            } else if (BookCommonCustomEditPageLambda49(promptType) == "modify") {
                scope.launch { doModify(logger, book, curItem, type, parent, title, customItems, sortList, name) }
            }
        } else {
            Uni.showFailToast("名称错误，请检查")
        }
    }
}

private fun onPromptConfirm(
    scope: CoroutineScope, logger: Logger,
    book: MutableState<CustomEditBook>, type: MutableState<String>, title: MutableState<String>,
    parent: MutableState<String>, customItems: MutableState<List<CustomEditItem>>,
    sortList: MutableState<List<CustomEditItem>>, curItem: MutableState<CustomEditItem>,
    promptType: MutableState<String>, rawContent: String
) {
    // Renaming some types also changes every earlier record that used the old name, so a second
    // confirmation is shown first. rawContent is captured here and reused if that confirmation is
    // accepted.
    if (shouldConfirmModify(BookCommonCustomEditPageLambda49(promptType), BookCommonCustomEditPageLambda31(type))) {
        Uni.showModal(
            title = "注意",
            content = "确定修改吗？（修改之后以前使用原名称的都将变成修改后的名称）",
            showCancel = true,
            cancelText = "取消",
            confirmText = "确定",
            callback = { result ->
                if (result.confirm) {
                    executePromptSave(scope, logger, book, type, title, parent, customItems, sortList, curItem, promptType, rawContent)
                }
            }
        )
    } else {
        executePromptSave(scope, logger, book, type, title, parent, customItems, sortList, curItem, promptType, rawContent)
    }
}

private fun openEditModal(
    scope: CoroutineScope, logger: Logger,
    book: MutableState<CustomEditBook>, type: MutableState<String>, title: MutableState<String>,
    modalTitle: MutableState<String>, parent: MutableState<String>, customItems: MutableState<List<CustomEditItem>>,
    sortList: MutableState<List<CustomEditItem>>, curItem: MutableState<CustomEditItem>,
    promptType: MutableState<String>, modalContent: MutableState<String>
) {
    Uni.showModal(
        title = BookCommonCustomEditPageLambda52(modalTitle),
        content = BookCommonCustomEditPageLambda55(modalContent),
        showInput = true,
        showCancel = true,
        cancelText = "取消",
        confirmText = "保存",
        placeholderText = "请输入",
        maxlength = getMaxLen(BookCommonCustomEditPageLambda31(type)),
        callback = { result ->
            if (result.confirm) {
                onPromptConfirm(scope, logger, book, type, title, parent, customItems, sortList, curItem, promptType, result.content)
            }
        }
    )
}

// Sold guarantee items are edited on the add page instead of the input modal.
private fun openSoldGuaranteeAdd(
    navigateTo: State<(String, Map<String, Any?>) -> Unit>,
    book: MutableState<CustomEditBook>,
    modalTitle: MutableState<String>,
    type: MutableState<String>,
    customItems: MutableState<List<CustomEditItem>>,
    title: MutableState<String>,
    parent: MutableState<String>,
    item: CustomEditItem? = null
) {
    // Sold guarantee items skip the input modal, so the route map has to carry everything the add
    // page needs.
    BookCommonCustomEditPageLambda26(navigateTo)("pages/book/common/custom/add", buildMap {
        put("book", toRouteMap(BookCommonCustomEditPageLambda37(book)))
        put("title", BookCommonCustomEditPageLambda52(modalTitle))
        put("name", "售后质保类型")
        put("maxLen", getMaxLen(BookCommonCustomEditPageLambda31(type)))
        put("items", BookCommonCustomEditPageLambda40(customItems).map { toRouteMap(it) })
        put("itemStatus", getItemStatus(BookCommonCustomEditPageLambda31(type), BookCommonCustomEditPageLambda28(title)))
        put("parent", BookCommonCustomEditPageLambda34(parent))
        put("type", "soldGuarantee")
        // "item" is present only when modifying, which is how the add page can tell a modify from
        // an add.
        if (item != null) put("item", toRouteMap(item))
    })
}

private fun onAddClick(
    scope: CoroutineScope, logger: Logger,
    book: MutableState<CustomEditBook>, type: MutableState<String>, title: MutableState<String>,
    customItems: MutableState<List<CustomEditItem>>, parent: MutableState<String>,
    curItem: MutableState<CustomEditItem>, sortList: MutableState<List<CustomEditItem>>,
    promptType: MutableState<String>, modalTitle: MutableState<String>, modalContent: MutableState<String>,
    navigateTo: State<(String, Map<String, Any?>) -> Unit>
) {
    // The modal state must be set before the modal opens, because openEditModal reads modalTitle
    // and modalContent when it opens.
    BookCommonCustomEditPageLambda53(modalTitle, getPromptTitle(
        BookCommonCustomEditPageLambda31(type), BookCommonCustomEditPageLambda28(title), false))
    BookCommonCustomEditPageLambda50(promptType, "add")
    // Clearing the content stops text left by an earlier modify from prefilling the add prompt.
    BookCommonCustomEditPageLambda56(modalContent, "")

    if (BookCommonCustomEditPageLambda31(type) == "soldGuarantee") {
        openSoldGuaranteeAdd(navigateTo, book, modalTitle, type, customItems, title, parent)
    } else {
        openEditModal(scope, logger, book, type, title, modalTitle, parent, customItems, sortList, curItem, promptType, modalContent)
    }
}

private fun onModifyClick(
    scope: CoroutineScope, logger: Logger,
    book: MutableState<CustomEditBook>, type: MutableState<String>, title: MutableState<String>,
    customItems: MutableState<List<CustomEditItem>>, parent: MutableState<String>,
    curItem: MutableState<CustomEditItem>, sortList: MutableState<List<CustomEditItem>>,
    promptType: MutableState<String>, modalTitle: MutableState<String>, modalContent: MutableState<String>,
    navigateTo: State<(String, Map<String, Any?>) -> Unit>, item: CustomEditItem
) {
    // curItem is set first because the modify save works on curItem, not on the item passed in.
    BookCommonCustomEditPageLambda47(curItem, item)
    BookCommonCustomEditPageLambda53(modalTitle, getPromptTitle(
        BookCommonCustomEditPageLambda31(type), BookCommonCustomEditPageLambda28(title), true))
    BookCommonCustomEditPageLambda50(promptType, "modify")
    // The prompt opens prefilled with the current name.
    BookCommonCustomEditPageLambda56(modalContent, item.itemName)

    if (BookCommonCustomEditPageLambda31(type) == "soldGuarantee") {
        openSoldGuaranteeAdd(navigateTo, book, modalTitle, type, customItems, title, parent, item)
    } else {
        openEditModal(scope, logger, book, type, title, modalTitle, parent, customItems, sortList, curItem, promptType, modalContent)
    }
}

private fun onDeleteClick(
    scope: CoroutineScope, logger: Logger,
    book: MutableState<CustomEditBook>, type: MutableState<String>, title: MutableState<String>,
    customItems: MutableState<List<CustomEditItem>>, parent: MutableState<String>,
    curItem: MutableState<CustomEditItem>, sortList: MutableState<List<CustomEditItem>>,
    item: CustomEditItem
) {
    // doDelete is given curItem, not item, so curItem has to be set before the confirmation opens.
    BookCommonCustomEditPageLambda59(curItem, item)
    Uni.showModal(
        title = "注意",
        content = createDeleteMessage(BookCommonCustomEditPageLambda31(type), item.itemName),
        showCancel = true,
        cancelText = "取消",
        confirmText = "确定",
        callback = { result ->
            if (result.confirm) {
                scope.launch { doDelete(logger, curItem, book, type, title, parent, customItems, sortList) }
            }
        }
    )
}
