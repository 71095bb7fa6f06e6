package cn.valrorio.book.pages.book.contract.setting.approval

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import cn.valrorio.common.services.bookService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Millisecond time joined with the nanosecond counter, so two keys made in the same millisecond
 * still differ.
 */
private fun newInstanceKey(): String = "${System.currentTimeMillis()}.${System.nanoTime()}"

private fun newBooleanState(): MutableState<Boolean> = mutableStateOf(false)

private fun readBoolean(state: MutableState<Boolean>): Boolean = state.value

private fun writeBoolean(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun newTypeState(): MutableState<String> = mutableStateOf("销售合同")

private fun readType(state: MutableState<String>): String = state.value

private fun newVersionState(): MutableState<String> = mutableStateOf("个人版")

private fun readVersion(state: MutableState<String>): String = state.value

private fun newBookContextState(): MutableState<ApprovalBookContext> = mutableStateOf(ApprovalBookContext())

private fun readBookContext(state: MutableState<ApprovalBookContext>): ApprovalBookContext = state.value

private fun newFlagState(): MutableState<Boolean> = mutableStateOf(false)

private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun newFirstApproverState(): MutableState<ApprovalPerson> = mutableStateOf(ApprovalPerson())

private fun readFirstApprover(state: MutableState<ApprovalPerson>): ApprovalPerson = state.value

private fun newSecondApproverState(): MutableState<ApprovalPerson> = mutableStateOf(ApprovalPerson())

private fun readSecondApprover(state: MutableState<ApprovalPerson>): ApprovalPerson = state.value

private fun newThirdApproverState(): MutableState<ApprovalPerson> = mutableStateOf(ApprovalPerson())

private fun readThirdApprover(state: MutableState<ApprovalPerson>): ApprovalPerson = state.value

private fun readAdminApprover(state: MutableState<ApprovalPerson?>): ApprovalPerson? = state.value

private fun noOpUnit() = Unit

private fun ignoreParams(name: String, params: Map<String, Any?>) = Unit

private fun navTitle(type: MutableState<String>, version: MutableState<String>): String =
    "设置${readType(type)}${readVersion(version)}审批人"

// The book's contact with the administrator role serves as the default approver.
private fun defaultApproverFromAdmin(book: Map<String, Any?>): ApprovalPerson? {
    val admin = book["contacts"].asApprovalMapList().firstOrNull {
        it["role"].asApprovalString().trim() == "管理员"
    } ?: return null
    return admin.toApprovalPerson()
}

/**
 * Only an empty person is replaced, and only by a non-empty default; a filled slot always keeps
 * its own value.
 */
private fun ApprovalPerson.withDefault(defaultPerson: ApprovalPerson?): ApprovalPerson {
    if (!isEmpty) return this
    return defaultPerson?.takeIf { !it.isEmpty } ?: this
}

private fun fillDefaultApproverFromAdmin(
    first: MutableState<ApprovalPerson>,
    second: MutableState<ApprovalPerson>,
    third: MutableState<ApprovalPerson>,
    book: Map<String, Any?>
) {
    // With no admin contact the three slots are left untouched.
    val defaultPerson = defaultApproverFromAdmin(book) ?: return
    writeFirstApprover(first, defaultPerson)
    writeSecondApprover(second, defaultPerson)
    writeThirdApprover(third, defaultPerson)
}

private fun readRouteParams(
    params: Map<String, Any?>,
    type: MutableState<String>,
    version: MutableState<String>,
    bookContext: MutableState<ApprovalBookContext>,
    adminApprover: MutableState<ApprovalPerson?>,
    hasExistingApprovalSetup: MutableState<Boolean>,
    firstPerson: MutableState<ApprovalPerson>,
    secondPerson: MutableState<ApprovalPerson>,
    thirdPerson: MutableState<ApprovalPerson>
) {
    val routeParams = params.unwrapApprovalRouteParams()
    val nextType = routeParams["type"].asApprovalString().trim()
    val nextVersion = routeParams["version"].asApprovalString().trim()
    // Blank route values leave the current type and version in place.
    if (nextType.isNotBlank()) writeType(type, nextType)
    if (nextVersion.isNotBlank()) writeVersion(version, nextVersion)
    val book = routeParams["book"].asApprovalMap().orEmpty()
    // An empty book map keeps the previous book context instead of resetting it.
    if (book.isNotEmpty()) {
        writeBookContext(
            bookContext,
            ApprovalBookContext(
                bookId = book["bookId"].asApprovalLong(),
                bookRole = book["bookRole"].asApprovalString().trim(),
                manageContract = book["manageContract"].asApprovalBoolean()
            )
        )
    }
    val approval = routeParams["approval"].asApprovalMap().orEmpty()
    val defaultPerson = defaultApproverFromAdmin(book)
    // Written unconditionally so the cache always matches the current route's book.
    writeAdminApprover(adminApprover, defaultPerson)
    // With a saved setup, only empty slots take the admin; otherwise all three are overwritten
    // with the admin when one exists.
    if (approval.isNotEmpty()) {
        writeFlag(hasExistingApprovalSetup, true)
        writeFirstApprover(firstPerson, approval["person1"].asApprovalMap().orEmpty().toApprovalPerson().withDefault(defaultPerson))
        writeSecondApprover(secondPerson, approval["person2"].asApprovalMap().orEmpty().toApprovalPerson().withDefault(defaultPerson))
        writeThirdApprover(thirdPerson, approval["person3"].asApprovalMap().orEmpty().toApprovalPerson().withDefault(defaultPerson))
    } else {
        writeFlag(hasExistingApprovalSetup, false)
        fillDefaultApproverFromAdmin(firstPerson, secondPerson, thirdPerson, book)
    }
}

private suspend fun loadDefaultApproverIfNeeded(
    adminApprover: MutableState<ApprovalPerson?>,
    bookContext: MutableState<ApprovalBookContext>
): ApprovalPerson? {
    // A non-empty cached admin skips the contacts request; a cached null is retried on every call.
    val cachedAdmin = readAdminApprover(adminApprover)?.takeIf { !it.isEmpty }
    if (cachedAdmin != null) return cachedAdmin
    // Without a positive bookId there is nothing to query, so no default is returned.
    if (readBookContext(bookContext).bookId <= 0L) return null

    // The contacts request runs on the IO dispatcher so the caller's thread is not blocked.
    val contacts = withContext(Dispatchers.IO) {
        bookService.getBookContacts(readBookContext(bookContext).bookId)
    }
    val admin = contacts.firstOrNull { contact ->
        contact["role"].asApprovalString().trim() == "管理员"
    }?.toApprovalPerson()
    // Stored even when null, so a book without an admin clears the previous cache.
    writeAdminApprover(adminApprover, admin)
    return admin
}

private suspend fun ensureApprovalPersons(
    adminApprover: MutableState<ApprovalPerson?>,
    bookContext: MutableState<ApprovalBookContext>,
    first: MutableState<ApprovalPerson>,
    second: MutableState<ApprovalPerson>,
    third: MutableState<ApprovalPerson>
): Boolean {
    // Returns true once every slot can be filled from the admin or from another slot.
    val defaultPerson = loadDefaultApproverIfNeeded(adminApprover, bookContext)?.takeIf { !it.isEmpty }
    if (defaultPerson != null) {
        writeFirstApprover(first, readFirstApprover(first).withDefault(defaultPerson))
        writeSecondApprover(second, readSecondApprover(second).withDefault(defaultPerson))
        writeThirdApprover(third, readThirdApprover(third).withDefault(defaultPerson))
        return true
    }
    // Without an admin, the first filled slot is copied into the empty ones, e.g. empty, A, empty
    // becomes A, A, A.
    val fallback = listOf(
        readFirstApprover(first),
        readSecondApprover(second),
        readThirdApprover(third)
    ).firstOrNull { !it.isEmpty }
    if (fallback != null) {
        writeFirstApprover(first, readFirstApprover(first).withDefault(fallback))
        writeSecondApprover(second, readSecondApprover(second).withDefault(fallback))
        writeThirdApprover(third, readThirdApprover(third).withDefault(fallback))
        return true
    }
    // False means all three slots are still empty.
    return false
}
