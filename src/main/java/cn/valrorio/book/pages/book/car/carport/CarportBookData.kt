/*
 * Holds a book id, a role string and two flags, and copies them into a map keyed by the property
 * names.
 */
package cn.valrorio.book.pages.book.car.carport

data class CarportBookData(
    val bookId:Long = 0,
    val bookRole:String = "",
    val managerRole:Boolean = false,  //true：管理员   false:普通角色
    val customItem:Boolean  = false
){
    /**
     * Every field goes in under its own name, so a default instance gives 0, empty text and false
     * twice.
     */
    fun toRouteMap():Map<String,Any>{
        return mapOf(
            "bookId" to this.bookId,
            "bookRole" to this.bookRole,
            "managerRole" to this.managerRole ,
            "customItem" to this.customItem
        )
    }
}
