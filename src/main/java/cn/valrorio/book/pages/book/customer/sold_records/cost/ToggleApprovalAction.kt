/*
 * Runs whatever suspend action the shared reference holder currently stores.
 */
package cn.valrorio.book.pages.book.customer.sold_records.cost

import kotlin.jvm.internal.Ref

internal suspend fun toggleApprovalAction(
  repealApprovalAction: Ref.ObjectRef<suspend () -> Unit>
) {
  repealApprovalAction.element.invoke()
}
