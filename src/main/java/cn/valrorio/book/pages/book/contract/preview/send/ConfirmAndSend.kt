/*
 * Forwards each of the send page's state holders and the two navigation callbacks, unchanged and
 * by name, to sendContractFlow, and suspends until that flow returns.
 */
package cn.valrorio.book.pages.book.contract.preview.send

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/**
 * Receives the holders rather than their values, so sendContractFlow reads whatever they hold when
 * it looks, not a copy taken at call time.
 */
internal suspend fun confirmAndSend(
  contractRaw: MutableState<Map<String, Any>?>,
  book: MutableState<SendBookInfo>,
  contract: MutableState<SendContractInfo>,
  yifang: MutableState<SendContractPerson>,
  bingfang: MutableState<SendContractPerson>,
  isYifangOrg: MutableState<Boolean>,
  isBingfangOrg: MutableState<Boolean>,
  contractUpdateCallbackId: MutableState<String>,
  approvalSettings: MutableState<List<SendApprovalPerson>>,
  latestOnBack: State<() -> Unit>,
  latestOnReplace: State<(route: String, params: Map<String, Any>?) -> Unit>,
) {
  sendContractFlow(
    contractRaw = contractRaw,
    book = book,
    contract = contract,
    yifang = yifang,
    bingfang = bingfang,
    isYifangOrg = isYifangOrg,
    isBingfangOrg = isBingfangOrg,
    contractUpdateCallbackId = contractUpdateCallbackId,
    approvalSettings = approvalSettings,
    latestOnBack = latestOnBack,
    latestOnReplace = latestOnReplace,
  )
}
