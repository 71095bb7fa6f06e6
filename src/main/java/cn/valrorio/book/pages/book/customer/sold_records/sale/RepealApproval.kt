/*
 * Invokes the suspend action held in the Ref's element at call time.
 */
package cn.valrorio.book.pages.book.customer.sold_records.sale

import kotlin.jvm.internal.Ref

internal suspend fun runRepealApproval(repealApprovalAction: Ref.ObjectRef<suspend () -> Unit>) {
    repealApprovalAction.element.invoke()
}
