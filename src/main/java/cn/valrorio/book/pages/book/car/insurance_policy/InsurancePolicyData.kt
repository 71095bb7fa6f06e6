package cn.valrorio.book.pages.book.car.insurance_policy

/**
 * An insurance policy of a bill: name is "link" (value holds one address) or "img" (value holds the image
 * addresses).
 */
data class InsurancePolicyData(
    val name: String = "",
    val value: List<String> = emptyList()
)
