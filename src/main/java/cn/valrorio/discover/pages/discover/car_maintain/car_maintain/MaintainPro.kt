/*
 * Holds province, name and pdf strings plus a nested product, each filled from a map.
 */
package cn.valrorio.discover.pages.discover.car_maintain.car_maintain

data class MaintainPro(
    val province: String = "",
    val name: String = "",
    val pdf: String = "",
    val product: MaintainProProduct = MaintainProProduct()
) {
    /**
     * A null from asMap becomes an empty map through orEmpty, so product is always built.
     */
    constructor(data: Map<String, Any?>) : this(
        province = asText(data["province"]),
        name = asText(data["name"]),
        pdf = asText(data["pdf"]),
        product = MaintainProProduct(asMap(data["product"]).orEmpty())
    )
}
