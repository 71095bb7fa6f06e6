/*
 * Holds one immutable set of customer filter selections. Every list and string field defaults to
 * empty, so a no-argument instance carries none of those selections.
 */
package cn.valrorio.book.pages.book.customer.customer

/**
 * As a data class, two snapshots are equal when every field matches.
 */
data class CustomerFilterSnapshot(
    val types: List<String> = emptyList(),
    val levels: List<String> = emptyList(),
    val customerSources: List<String> = emptyList(),
    val links: List<CustomerFilterLinkSnapshot> = emptyList(),
    val followPerson: String = "",
    val followPersonInfo: CustomerFilterPersonSnapshot = CustomerFilterPersonSnapshot(),
    val dateType: String = "",
    val startDate: String = "",
    val endDate: String = "",
    val search: String = "",
    val positive: String = "",
    val brand: String = "",
    val brandInfo: CustomerFilterBrandSnapshot = CustomerFilterBrandSnapshot(),
    val getcarPersons: List<CustomerFilterPersonSnapshot> = emptyList(),
    val salePersons: List<CustomerFilterPersonSnapshot> = emptyList()
)
