/*
 * Holds one step-one check item as a name, a total, two untyped lists and many string fields, each
 * defaulting to empty, and flattens them into a map for routing.
 */
package cn.valrorio.finance.pages.bookset.checkout.components.step1

/**
 * The toRouteMap keys are fixed string literals matching the property names, so renaming a
 * property keeps its old key until the literal is edited too.
 */
data class Step1CheckItemData(
    val name: String = "", val total: String = "",
    val vids: List<Any?> = emptyList(), val jours: List<Any?> = emptyList(),
    val zyywsr: String = "", val zjbfb: String = "", val kcspye: String = "",
    val yfzgxc: String = "", val ljzj: String = "", val cqdtfy: String = "",
    val sqtxfy: String = "", val yjzzsxfsyys: String = "", val yjcswhjsssl: String = "",
    val jyffjsl: String = "", val dfjyffjsl: String = "", val yjzzsdfye: String = "",
    val ljlrze: String = "", val sl: String = "", val yjsdsdflj: String = ""
) { fun toRouteMap() = mapOf("name" to name, "total" to total, "vids" to vids, "jours" to jours, "zyywsr" to zyywsr, "zjbfb" to zjbfb, "kcspye" to kcspye, "yfzgxc" to yfzgxc, "ljzj" to ljzj, "cqdtfy" to cqdtfy, "sqtxfy" to sqtxfy, "yjzzsxfsyys" to yjzzsxfsyys, "yjcswhjsssl" to yjcswhjsssl, "jyffjsl" to jyffjsl, "dfjyffjsl" to dfjyffjsl, "yjzzsdfye" to yjzzsdfye, "ljlrze" to ljlrze, "sl" to sl, "yjsdsdflj" to yjsdsdflj) }
