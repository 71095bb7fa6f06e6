/*
 * Holds one balance-detail entry as an immutable value, and children nests entries of the same
 * type to form a tree.
 */
package cn.valrorio.finance.pages.bookset.manage.balance.detail

/**
 * Every field has a default, so BalanceDetailForm() yields a blank form, and edits go through
 * copy().
 */
data class BalanceDetailForm(
    val id:Long = 0L,
    val bsId:Long = 0L,
    val type:Int = 0,
    val parent:String = "",
    val code:String = "",
    val name:String = "",
    val key:String = "",
    val orien:Int = 0,
    val balance:String = "",
    val jie:String = "",
    val dai:String = "",
    val isAc:Boolean = false,
    val acIds: List<Any?> = emptyList(),
    val acIgnore: List<Any?> = emptyList(),
    val isCst:Boolean = false,
    // 是否启用已停用
    val status:Boolean = false,
    val children:List<BalanceDetailForm> = emptyList(),
    val num:String = "",
)
