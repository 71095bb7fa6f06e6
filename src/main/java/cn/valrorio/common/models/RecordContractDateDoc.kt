/*
 * Holds contract start and end strings, both empty by default, with no ordering checked.
 */
package cn.valrorio.common.models

data class RecordContractDateDoc(
    var contractStart: String = "",
    var contractEnd: String = ""
)
