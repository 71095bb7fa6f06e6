/*
 * Holds an immutable status flag and three content slots; updateContent swaps one slot by number
 * and toRouteMap flattens the fields.
 */
package cn.valrorio.book.pages.book.contract.setting.subsidiary

data class SubsidiaryContractSubsidiary(
    val status: Boolean = true,
    val content1: String = "",
    val content2: String = "",
    val content3: String = ""
) {
    /**
     * The map keys match the property names.
     */
    fun toRouteMap(): Map<String, Any?> {
        return mapOf(
            "status" to status,
            "content1" to content1,
            "content2" to content2,
            "content3" to content3
        )
    }

    /**
     * Only 1 to 3 change a slot; any other index, such as 0 or 4, returns this instance unchanged.
     */
    fun updateContent(index: Int, content: String): SubsidiaryContractSubsidiary {
        return when (index) {
            1 -> copy(content1 = content)
            2 -> copy(content2 = content)
            3 -> copy(content3 = content)
            else -> this
        }
    }
}
