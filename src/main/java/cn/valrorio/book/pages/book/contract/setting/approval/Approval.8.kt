package cn.valrorio.book.pages.book.contract.setting.approval

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState

// Small state setters and the disposable-effect helper used by the cashbook contract setting approval page.

private fun cashbookContractSettingApprovalApprovalPageLambda33(state: MutableState<ApprovalBookContext>, context: ApprovalBookContext) {
  // Writing value makes every composable that reads this state recompose.
  state.value = context
}

/**
 * Each of these setters replaces the whole person in the state it is given, so the caller decides
 * which slot changes.
 */
private fun cashbookContractSettingApprovalApprovalPageLambda41(state: MutableState<ApprovalPerson>, person: ApprovalPerson) {
  state.value = person
}

private fun cashbookContractSettingApprovalApprovalPageLambda45(state: MutableState<ApprovalPerson>, person: ApprovalPerson) {
  state.value = person
}

private fun cashbookContractSettingApprovalApprovalPageLambda49(state: MutableState<ApprovalPerson>, person: ApprovalPerson) {
  state.value = person
}

private fun cashbookContractSettingApprovalApprovalPageLambda52(state: MutableState<ApprovalPerson>, person: ApprovalPerson) {
  state.value = person
}

/**
 * Disposing releases nothing; the empty onDispose only supplies the result DisposableEffect
 * requires.
 */
internal fun cashbookContractSettingApprovalApprovalPageLambda68Lambda67(map: Map<String, Any?>, effectScope: DisposableEffectScope): DisposableEffectResult =
  effectScope.onDispose { }
