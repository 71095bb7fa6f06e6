/*
 * Carries one book's ID, role, type and three permission flags; fields left out default to 0L, an
 * empty string or false.
 */
package cn.valrorio.book.pages.book.customer.customer.components.my

data class MyBookInfo(
    val bookId: Long = 0L,                // 所属账本ID
    val bookRole: String = "",            // 所属账本中的角色
    val bookType: String = "",            // 账本类型
    val getCustomer: Boolean = false,     // 是否允许查看账本下所有成员客户数据
    val getMycustomer: Boolean = false,   // 是否允许查看账本下自己的客户数据
    val managerRole: Boolean = false      // 是否是账本的负责人

)
