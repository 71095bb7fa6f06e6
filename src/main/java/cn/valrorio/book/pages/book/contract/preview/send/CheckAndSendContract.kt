/*
 * Forwards a contract-sending request, unchanged, to checkContractCountAndSend, passing along
 * every Compose state holder for the book, both parties, the contract, the approval list and the
 * navigation callbacks. The function keeps no state of its own. Whatever checkContractCountAndSend
 * reads or writes through these holders is what the caller's UI observes.
 */
package cn.valrorio.book.pages.book.contract.preview.send

/**
 * The single-expression body gives this suspend function the same return type as
 * checkContractCountAndSend. Arguments go by name because yifang and bingfang share one type, as
 * do isYifangOrg and isBingfangOrg, so a positional swap would still compile.
 */
private suspend fun checkAndSendContract(
  book: androidx.compose.runtime.MutableState<cn.valrorio.book.pages.book.contract.preview.send.SendBookInfo?>,
  yifang: androidx.compose.runtime.MutableState<cn.valrorio.book.pages.book.contract.preview.send.SendContractPerson?>,
  isYifangOrg: androidx.compose.runtime.MutableState<Boolean>,
  contract: androidx.compose.runtime.MutableState<cn.valrorio.book.pages.book.contract.preview.send.SendContractInfo?>,
  bingfang: androidx.compose.runtime.MutableState<cn.valrorio.book.pages.book.contract.preview.send.SendContractPerson?>,
  isBingfangOrg: androidx.compose.runtime.MutableState<Boolean>,
  approvalSettings: androidx.compose.runtime.MutableState<List<cn.valrorio.book.pages.book.contract.preview.send.SendApprovalPerson>>,
  scope: kotlinx.coroutines.CoroutineScope,
  contractRaw: androidx.compose.runtime.MutableState<Map<String, Any?>>,
  contractUpdateCallbackId: androidx.compose.runtime.MutableState<String>,
  latestOnBack: androidx.compose.runtime.State<() -> Unit>,
  latestOnReplace: androidx.compose.runtime.State<((String, Map<String, Any>) -> Unit)?>,
  latestOnNavigate: androidx.compose.runtime.State<((String, Map<String, Any>) -> Unit)?>,
) = checkContractCountAndSend(
  book = book,
  yifang = yifang,
  isYifangOrg = isYifangOrg,
  contract = contract,
  bingfang = bingfang,
  isBingfangOrg = isBingfangOrg,
  approvalSettings = approvalSettings,
  scope = scope,
  contractRaw = contractRaw,
  contractUpdateCallbackId = contractUpdateCallbackId,
  latestOnBack = latestOnBack,
  latestOnReplace = latestOnReplace,
  latestOnNavigate = latestOnNavigate,
)
