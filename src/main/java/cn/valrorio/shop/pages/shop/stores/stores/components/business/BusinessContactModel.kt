/*
 * Holds a business contact's profile and counts; the defaults give an empty, zero-valued instance.
 */
package cn.valrorio.shop.pages.shop.stores.stores.components.business

data class BusinessContactModel(
  val userId: Long = 0L,
  val nickname: String = "",
  val portrait: String = "",
  val phone: String = "",
  val wx: String = "",
  val customers: Int = 0,
  val isBusinessOff: Boolean = false,
)
