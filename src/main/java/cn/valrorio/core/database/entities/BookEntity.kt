package cn.valrorio.core.database.entities

/**
 * 客户单实体
 */
data class BookEntity(
    var id: Long = 0,

    val userId: Long = 0L,
    val bookId: Long = 0L,
    val bookName: String = "",
    val bookType: String = "",
    val bookRole: String = "",
    val roleName: String = "",
    val managerRole: Int = 0,
    val contactCount: Int = 0,
    val stockCount: Int = 0,
    val adjustPrice: Int = 0,
    val owner: String = "",
    var sortOrder: Int = 0,
    val jsonData: String = ""
)
