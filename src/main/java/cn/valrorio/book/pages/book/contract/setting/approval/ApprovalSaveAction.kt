/*
 * Bundles the approval form's Compose states so a coroutine can call it like a function,
 * forwarding them all to saveApproval with showDialogs set to true.
 */
package cn.valrorio.book.pages.book.contract.setting.approval

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/**
 * States are kept by reference, so their values are read when invoke runs rather than when this
 * object is built.
 */
internal class ApprovalSaveAction(
    private val approvalEnabled: MutableState<Boolean>,
    private val person1: MutableState<ApprovalPerson>,
    private val person2: MutableState<ApprovalPerson>,
    private val person3: MutableState<ApprovalPerson>,
    private val book: MutableState<ApprovalBookContext>,
    private val type: MutableState<String>,
    private val version: MutableState<String>,
    private val latestOnBack: State<() -> Unit>
) {
    /**
     * Suspends until saveApproval returns.
     */
    suspend operator fun invoke() {
        saveApproval(
            approvalEnabled = approvalEnabled,
            person1 = person1,
            person2 = person2,
            person3 = person3,
            book = book,
            type = type,
            version = version,
            latestOnBack = latestOnBack,
            showDialogs = true
        )
    }
}
