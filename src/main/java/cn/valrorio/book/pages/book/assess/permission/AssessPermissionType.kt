/*
 * Permission kinds; type holds the string code the request sends.
 */
package cn.valrorio.book.pages.book.assess.permission

internal enum class AssessPermissionType(val type: String) {
  Create("1"),
  GetOwner("3"),
  GetAll("2"),
  Send("4")
}
