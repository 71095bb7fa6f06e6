/*
 * Hands the raw contract map, the book, the contract, both parties with their organisation flags,
 * the update callback id and the back callback to saveContract, and returns its result. Unlike the
 * send wrappers, it passes no approval list, no coroutine scope, and no replace or navigate
 * callbacks.
 */
package cn.valrorio.book.pages.book.contract.preview.send

/**
 * Named arguments keep yifang and bingfang, and their two Boolean flags, from being swapped.
 */
private suspend fun saveContractAfterBack(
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
