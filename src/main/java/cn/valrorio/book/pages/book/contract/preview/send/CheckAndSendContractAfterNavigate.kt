/*
 * Passes the same thirteen state holders, untouched, to checkContractCountAndSend, so sending
 * after a navigation takes the same check-and-send path as the direct send wrapper. The callbacks
 * arrive as State wrappers, which lets the callee read whichever back, replace or navigate lambda
 * is current when it runs, rather than one captured earlier.
 */
package cn.valrorio.book.pages.book.contract.preview.send

/**
 * latestOnReplace and latestOnNavigate hold nullable function types, so a null value means that
 * callback is absent. This wrapper passes them on as they are, without checking them, and returns
 * the callee's result.
 */
private suspend fun checkAndSendContractAfterNavigate(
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
