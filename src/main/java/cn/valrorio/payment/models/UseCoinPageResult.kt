package cn.valrorio.payment.models

/**
 * One page of coin records; an empty result counts as the last page.
 */
data class UseCoinPageResult(
    val list: List<UseCoinItem> = emptyList(),
    val isLastPage: Boolean = true
) {
    // isLastPage is read from "isLastPage", then "lastPage", beside the list or in "pageInfo".
    constructor(data: Map<String, Any?>) : this(
        list = data["list"].asMapList().map { UseCoinItem(it) },
        isLastPage = (data["pageInfo"].asMap() ?: data).let { it["isLastPage"].asBool(it["lastPage"].asBool(true)) }
    )
}
