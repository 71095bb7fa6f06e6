/*
 * Describes a flow with two id fields, a name, a type and six level slots, each defaulting to an
 * empty ChuruFlowLevel.
 */
package cn.valrorio.book.pages.book.car.churu

data class ChuruFlow(
    val id: Long = 0,
    val flowId: Long = 0,
    val flowName: String = "",
    val type: Int = 0,
    val level1: ChuruFlowLevel = ChuruFlowLevel(),
    val level2: ChuruFlowLevel = ChuruFlowLevel(),
    val level3: ChuruFlowLevel = ChuruFlowLevel(),
    val level4: ChuruFlowLevel = ChuruFlowLevel(),
    val level5: ChuruFlowLevel = ChuruFlowLevel(),
    val lastLevel: ChuruFlowLevel = ChuruFlowLevel()
) {
    /**
     * Uses id only when it is positive, otherwise flowId. For example, id 0 with flowId 7 gives 7,
     * and a negative id also falls back.
     */
    val resolvedId: Long
        get() = if (id > 0) id else flowId
}
