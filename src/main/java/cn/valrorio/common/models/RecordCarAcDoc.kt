/*
 * Holds a carAc Int starting at -1 and an initially empty list of acImgs strings.
 */
package cn.valrorio.common.models

data class RecordCarAcDoc(
    var carAc: Int = -1,
    var acImgs: List<String> = listOf()
)
