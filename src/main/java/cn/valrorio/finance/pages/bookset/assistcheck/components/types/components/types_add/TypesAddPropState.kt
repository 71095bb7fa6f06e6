/*
 * Holds one property row of the type form and converts it for the form's route map.
 */
package cn.valrorio.finance.pages.bookset.assistcheck.components.types.components.types_add

/**
 * 属性项状态
 */
internal data class TypesAddPropState(
    val id: Long = 0L,
    val prop: String = "",
    val name: String = "",
    val isDef: Boolean = false,
) {
    /**
     * The keys match the field names, and this map is nested inside the form's route map.
     */
    fun toRouteMap(): Map<String, Any> = mapOf(
        "id" to id,
        "prop" to prop,
        "name" to name,
        "isDef" to isDef,
    )
}
