/*
 * Forwards the same nine state holders to saveContract as the back variant does, so saving after a
 * navigation and saving after going back run one shared path.
 */
package cn.valrorio.book.pages.book.contract.preview.send

/**
 * Only latestOnBack is passed as a callback, so no replace or navigate lambda reaches saveContract
 * from this wrapper. The expression body returns saveContract's result with its type.
 */
private suspend fun saveContractAfterNavigate(
  contractRaw: androidx.compose.runtime.MutableState<Map<String, Any?>>,
  book: androidx.compose.runtime.MutableState<cn.valrorio.book.pages.book.contract.preview.send.SendBookInfo?>,
  contract: androidx.compose.runtime.MutableState<cn.valrorio.book.pages.book.contract.preview.send.SendContractInfo?>,
  yifang: androidx.compose.runtime.MutableState<cn.valrorio.book.pages.book.contract.preview.send.SendContractPerson?>,
  bingfang: androidx.compose.runtime.MutableState<cn.valrorio.book.pages.book.contract.preview.send.SendContractPerson?>,
  isYifangOrg: androidx.compose.runtime.MutableState<Boolean>,
  isBingfangOrg: androidx.compose.runtime.MutableState<Boolean>,
  contractUpdateCallbackId: androidx.compose.runtime.MutableState<String>,
  latestOnBack: androidx.compose.runtime.State<() -> Unit>,
) = saveContract(
  contractRaw = contractRaw,
  book = book,
  contract = contract,
  yifang = yifang,
  bingfang = bingfang,
  isYifangOrg = isYifangOrg,
  isBingfangOrg = isBingfangOrg,
  contractUpdateCallbackId = contractUpdateCallbackId,
  latestOnBack = latestOnBack,
)
