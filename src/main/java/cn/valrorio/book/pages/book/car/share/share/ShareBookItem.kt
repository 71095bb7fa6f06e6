/*
 * A book the car can be copied into, with the role and permission flags that decide whether
 * copying is allowed.
 */
package cn.valrorio.book.pages.book.car.share.share

data class ShareBookItem(
    val bookId: Long = 0,
    val bookName: String = "",
    val bookRole: String = "",
    val roleName: String = "",
    val managerRole: Boolean = false,
    val carCreate: Boolean = false,
    val createAssess: Boolean = false,
    val owner: ShareOwner = ShareOwner()
)
