package cn.valrorio.payment.models

/**
 * One page of the invoice list with its paging info (isLastPage or lastPage).
 */
data class GetFapiaoListResult(
    val list: List<FapiaoItem> = emptyList(),
    val pageInfo: Map<String, Any?> = emptyMap()
) {
    // The paging keys may sit in "pageInfo" or beside the list.
    constructor(data: Map<String, Any?>) : this(
        list = data["list"].asMapList().map { FapiaoItem(it) },
        pageInfo = data["pageInfo"].asMap() ?: data
    )
}
