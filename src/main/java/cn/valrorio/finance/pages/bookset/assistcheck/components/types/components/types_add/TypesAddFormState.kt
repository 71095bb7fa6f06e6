/*
 * Holds the state of the form that adds or edits a type, and props start from defaultProps().
 */
package cn.valrorio.finance.pages.bookset.assistcheck.components.types.components.types_add

/**
 * 表单状态
 */
internal data class TypesAddFormState(
    val navTitle: String = "新增类别",
    val isEdit: Boolean = false,
    val event: String = "",
    val bsId: Long = 0,
    val id: Long = 0L,
    val type: String = "",
    val isDef: Boolean = false,
    val props: List<TypesAddPropState> = defaultProps(),
) {
    /**
     * Only id, type, isDef and props go into the map, and each prop becomes its own nested map.
     */
    fun toRouteMap(): Map<String, Any> = mapOf(
        "id" to id,
        "type" to type,
        "isDef" to isDef,
        "props" to props.map { it.toRouteMap() },
    )
}
