/*
 * Holds one goods entry as an immutable record, with defaults that describe a blank new entry.
 * Text edits go through withField, which returns a changed copy, and fieldText reads the same ten
 * fields back by the same keys. validationMessage reports the first problem or empty text.
 * requestMap flattens every field together with the caller's user and book ids into a key-value
 * map.
 */
package cn.valrorio.book.pages.book.fapiao.goods.add

data class GoodsAddInfo(
    val id: Long = 0L,
    val goodsName: String = "",
    val goodsCode: String = "",
    val num: String = "",
    val taxRate: String = "0%",
    val simCode: String = "",
    val goodsSimName: String = "",
    val taxMark: Boolean = false,
    val goodsPrice: String = "",
    val goodsUnit: String = "",
    val goodsType: String = "",
    val customCode: String = "",
    val useDiscount: Boolean = false,
    val discountType: String = "免税",
    val freeType: Int = 0,
    val className: String = "",
    val originPlace: String = "",
    val brandModel: String = "",
    val manuEnterprise: String = "",
    val comment: String = ""
) {
    /**
     * The default id of 0 marks a new entry, any positive id marks an existing one, and negative
     * ids also count as new.
     */
    val isEditing: Boolean get() = id > 0L

    /**
     * Checks run in order and the first failure wins, so a blank name hides any code error; an
     * empty result means every check passed.
     */
    fun validationMessage(): String = when {
        goodsName.trim().isEmpty() -> "请输入商品名称"
        goodsCode.trim().isEmpty() -> "请输入税收商品编码"
        // Length is counted after trimming, so " 1234567890123456789 " passes because its
        // surrounding spaces are dropped first.
        goodsCode.trim().length != 19 -> "税收商品编码为19位数字"
        else -> ""
    }

    // Only the free-text fields are editable by key; other keys yield empty text
    fun fieldText(key: String): String = when (key) {
        "goodsName" -> goodsName
        "simCode" -> simCode
        "goodsPrice" -> goodsPrice
        "goodsUnit" -> goodsUnit
        "goodsType" -> goodsType
        "customCode" -> customCode
        "originPlace" -> originPlace
        "brandModel" -> brandModel
        "manuEnterprise" -> manuEnterprise
        "comment" -> comment
        else -> ""
    }

    // Unknown keys leave the instance unchanged
    fun withField(key: String, value: String): GoodsAddInfo = when (key) {
        "goodsName" -> copy(goodsName = value)
        "simCode" -> copy(simCode = value)
        "goodsPrice" -> copy(goodsPrice = value)
        "goodsUnit" -> copy(goodsUnit = value)
        "goodsType" -> copy(goodsType = value)
        "customCode" -> copy(customCode = value)
        "originPlace" -> copy(originPlace = value)
        "brandModel" -> copy(brandModel = value)
        "manuEnterprise" -> copy(manuEnterprise = value)
        "comment" -> copy(comment = value)
        else -> this
    }

    /**
     * Keys mirror the property names and values keep their Kotlin types; text fields go out
     * untrimmed, even those validation trims.
     */
    fun requestMap(userId: Long, bookId: Long): Map<String, Any> = mapOf(
        "userId" to userId,
        "bookId" to bookId,
        "id" to id,
        "goodsName" to goodsName,
        "goodsCode" to goodsCode,
        "num" to num,
        "taxRate" to taxRate,
        "simCode" to simCode,
        "goodsSimName" to goodsSimName,
        "taxMark" to taxMark,
        "goodsPrice" to goodsPrice,
        "goodsUnit" to goodsUnit,
        "goodsType" to goodsType,
        "customCode" to customCode,
        "useDiscount" to useDiscount,
        "discountType" to discountType,
        "freeType" to freeType,
        "className" to className,
        "originPlace" to originPlace,
        "brandModel" to brandModel,
        "manuEnterprise" to manuEnterprise,
        "comment" to comment
    )
}
