/*
 * Reads an account the user may pay for, along with its books and shops, from one server map.
 */
package cn.valrorio.payment.models

/**
 * An account the user may pay for, with the books and shops it owns.
 */
data class PayForUser(
    val userId: Long = 0L,
    val name: String = "",
    val phone: String = "",
    val portrait: String = "",
    val vipIcon: String = "",
    val need: String = "",
    val books: List<PayForBook> = emptyList(),
    val shops: List<PayForShop> = emptyList()
) {
    /**
     * userId falls back to "id", name to "nickname" and portrait to "portraitUrl". Books and shops
     * are built entry by entry, and entries that are not maps are dropped, so a missing list gives
     * none.
     */
    constructor(data: Map<String, Any?>) : this(
        userId = data["userId"].asLong(data["id"].asLong()),
        name = data["name"].asText(data["nickname"].asText()),
        phone = data["phone"].asText(),
        portrait = data["portrait"].asText(data["portraitUrl"].asText()),
        vipIcon = data["vipIcon"].asText(),
        need = data["need"].asText(),
        books = data["books"].asMapList().map { PayForBook(it) },
        shops = data["shops"].asMapList().map { PayForShop(it) }
    )
}
