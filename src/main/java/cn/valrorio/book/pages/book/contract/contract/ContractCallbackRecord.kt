package cn.valrorio.book.pages.book.contract.contract

/**
 * Shared with the page's pick actions; as a data class, two records with the same key and
 * subscriptionId are equal.
 */
internal data class ContractCallbackRecord(
    val key: String,
    val subscriptionId: String,
)
