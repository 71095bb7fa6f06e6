/*
 * Immutable billboard display state; each flag defaults to false and each text field to an empty
 * string.
 */
package cn.valrorio.common.models

data class BillBoardData(
        val show:Boolean = false,
        val staffMoney:String = "",
        val staffRemarks:String = "",
        val authorityTip:String = "",
        val showSaleMoney:Boolean = false,
        val hideArrow:Boolean = false
)
