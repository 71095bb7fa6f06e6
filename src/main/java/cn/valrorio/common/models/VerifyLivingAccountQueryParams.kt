/*
 * Groups a user id, a type and paging numbers for a query.
 */
package cn.valrorio.common.models

data class VerifyLivingAccountQueryParams(
  var userId: Long = 0,
  var type: Int = 0,
  var pageNum: Int = 0,
  var pageSize: Int = 0,
)
