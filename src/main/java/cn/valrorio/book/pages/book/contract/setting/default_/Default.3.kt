package cn.valrorio.book.pages.book.contract.setting.default_

import androidx.compose.runtime.MutableState
import cn.valrorio.common.services.getBookService
import cn.valrorio.common.services.getUserService
import cn.valrorio.core.services.getHttpManager

// State accessors, page helpers and loaders for the default contract settings page.
private fun noOpAction() = Unit

private fun noOpRouteAction(type: String, params: Map<String, Any?>) = Unit

private fun MutableState<String>.currentType(): String = value

private fun MutableState<DefaultBookContext>.currentBookContext(): DefaultBookContext = value

private fun MutableState<DefaultTemplateNames>.currentTemplateNames(): DefaultTemplateNames = value

private fun MutableState<List<String>>.currentPointList(): List<String> = value

private fun MutableState<Boolean>.currentPointFlag(): Boolean = value

private fun MutableState<Boolean>.setPointFlag(flag: Boolean) {
    value = flag
}

private fun MutableState<List<DefaultContractTemplate>>.currentTemplates(): List<DefaultContractTemplate> = value

private fun MutableState<Boolean>.currentEnabledFlag(): Boolean = value

private fun MutableState<Boolean>.setEnabledFlag(flag: Boolean) {
    value = flag
}

private fun navTitle(state: MutableState<String>): String {
    // A blank or whitespace-only type still titles as "合同".
    return state.currentType().trim().ifBlank { "合同" }
}

private fun readRouteParams(params: Map<String, Any?>, currentType: MutableState<String>) {
    val unwrapped = params.unwrapDefaultRouteParams()
    currentType.setType(unwrapped["type"].asDefaultString().trim())
}

private fun canManageContract(currentBookContext: MutableState<DefaultBookContext>): Boolean {
    // Any role other than "合伙人" may manage contracts; a partner only when the book grants
    // manageContract.
    return currentBookContext.currentBookContext().bookRole != "合伙人" ||
        currentBookContext.currentBookContext().manageContract
}

private fun canRenameType(currentType: MutableState<String>): Boolean {
    return currentType.currentType() == "其他合同1" || currentType.currentType() == "其他合同2"
}

private fun typeName(currentType: MutableState<String>, currentTemplateNames: MutableState<DefaultTemplateNames>): String {
    return when (currentType.currentType()) {
        "其他合同1" -> currentTemplateNames.currentTemplateNames().otherContract1
        "其他合同2" -> currentTemplateNames.currentTemplateNames().otherContract2
        else -> currentType.currentType()
    }
}

private fun showPoint(
    currentPointFlag: MutableState<Boolean>,
    currentPointList: MutableState<List<String>>,
    currentType: MutableState<String>,
): Boolean {
    if (!currentPointFlag.currentPointFlag()) return false
    // The marker shows only while the flag is on and the current type is not yet in the point
    // list.
    return currentPointList.currentPointList().none { it == currentType.currentType() }
}

private fun getVersion(
    currentTemplates: MutableState<List<DefaultContractTemplate>>,
): String {
    // Only the first default template counts; with none, or a blank version, this reads "个人版".
    return currentTemplates.currentTemplates()
        .firstOrNull { it.isDefault }
        ?.version
        .orEmpty()
        .trim()
        .ifBlank { "个人版" }
}

private fun getVersionId(
    currentTemplates: MutableState<List<DefaultContractTemplate>>,
): Long {
    // Returns 0 when no template is marked default.
    return currentTemplates.currentTemplates()
        .firstOrNull { it.isDefault }
        ?.id
        ?: 0L
}

// Built-in templates (id up to 6) are shown without the "车辆" prefix.
private fun templateDisplayName(template: DefaultContractTemplate): String {
    return if (template.id > 6) template.name else template.name.replace("车辆", "")
}

private suspend fun loadContext(
    currentBookContext: MutableState<DefaultBookContext>,
) {
    val bookId = getBookService().getBookId()
    // With no book selected the context resets to defaults and nothing else loads.
    if (bookId <= 0L) {
        currentBookContext.setBookContext(DefaultBookContext())
        return
    }

    val book = getBookService().getBookById(bookId)
    val bookData = book?.jsonData.asDefaultMap().orEmpty()
    // Contacts stored in the book data win; the service is asked only when that list is empty.
    val contacts = bookData["contacts"].asDefaultMapList()
        .ifEmpty { getBookService().getBookContacts(bookId) }
    currentBookContext.setBookContext(
        DefaultBookContext(
            bookId = bookId,
            bookRole = book?.bookRole.orEmpty(),
            manageContract = bookData["manageContract"].asDefaultBoolean() || bookData["mC"].asDefaultBoolean(),
            contacts = contacts,
        ),
    )
}

private suspend fun getNames(
    currentBookContext: MutableState<DefaultBookContext>,
    currentTemplateNames: MutableState<DefaultTemplateNames>,
) {
    // A thrown error or null response keeps the previous names unchanged, as does a non-200 code
    // below.
    val result = runCatching {
        getHttpManager().post(
            "contract/get/templateName",
            mapOf(
                "userId" to getUserService().user.userId,
                "bookId" to currentBookContext.currentBookContext().bookId,
            ),
        )
    }.getOrNull() ?: return
    if (result.responseCode() != 200) return

    val data = result["data"].asDefaultMap().orEmpty()
    val other1 = data["其他合同1"].asDefaultString().trim()
    val other2 = data["其他合同2"].asDefaultString().trim()
    // A blank custom name falls back to its slot key, so the title is never empty.
    currentTemplateNames.setTemplateNames(
        DefaultTemplateNames(
            otherContract1 = other1.ifBlank { "其他合同1" },
            otherContract2 = other2.ifBlank { "其他合同2" },
        ),
    )
}
