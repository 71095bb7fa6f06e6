/*
 * Models a maintenance product entry: province, name and pdf text plus a nested product.
 */
package cn.valrorio.book.pages.book.car.claim_settlement

data class MaintainPro(
    val province: String = "",
    val name: String = "",
    val pdf: String = "",
    val product: MaintainProProduct = MaintainProProduct()
) {
    /**
     * When asMap yields null, the product is built from an empty map instead.
     */
    constructor(data: Map<String, Any?>) : this(
        province = data["province"].asText(),
        name = data["name"].asText(),
        pdf = data["pdf"].asText(),
        product = MaintainProProduct(data["product"].asMap().orEmpty())
    )
}
