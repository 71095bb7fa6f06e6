/*
 * Carries a company's id, status, name and registration number with non-null defaults, so none
 * needs a null check.
 */
package cn.valrorio.common.models

data class CorpsCorp(
    var id:Long = 0,
    var status:Int = 0,
    var name:String = "",
    var registerNumber:String = ""
)
