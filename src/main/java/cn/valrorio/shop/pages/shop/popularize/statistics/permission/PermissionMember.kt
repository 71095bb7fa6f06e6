/*
 * Member record with a default for every field; isAdmin checks role by exact string match.
 */
package cn.valrorio.shop.pages.shop.popularize.statistics.permission

data class PermissionMember(
    val userId:Long = 0L,
    val name:String = "",
    val portrait:String = "",
    val role:String = "",
    val isRanklist:Boolean = false,
    val isPopularize:Boolean = false,
){

    fun isAdmin():Boolean{
        return role == "管理员"
    }
}
