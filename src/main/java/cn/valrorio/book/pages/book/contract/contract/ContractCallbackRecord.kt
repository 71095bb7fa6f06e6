package cn.valrorio.book.pages.book.contract.contract

/**
 * Private to this file; as a data class, two records with the same key and subscriptionId are
 * equal.
 */
private data class ContractCallbackRecord(
    val key: String,
    val subscriptionId: String,
)
