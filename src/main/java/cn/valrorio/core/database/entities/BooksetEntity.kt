package cn.valrorio.core.database.entities

/**
 * 单据集实体
 */
data class BooksetEntity(
    var id: Long = 0,

    val userId: Long = 0L,
    val bsId: Long = 0L,
    val name: String = "",
    val members: Int = 0,
    val uid: Long = 0L,
    val role: String = "",
    val date: String = "",
    var sortOrder: Int = 0,
    val jsonData: String = ""
)
