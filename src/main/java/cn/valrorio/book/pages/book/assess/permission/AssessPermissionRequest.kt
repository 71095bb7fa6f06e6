/*
 * Posts one permission change to accountBook/set/assess/permission with the target user id, book
 * id and the type's string code; send suspends until httpManager.post returns.
 */
package cn.valrorio.book.pages.book.assess.permission

import cn.valrorio.core.services.httpManager

private class AssessPermissionRequest(
  private val targetId: Long,
  private val currentBookId: Long,
  private val type: AssessPermissionType,
) {

  suspend fun send() = httpManager.post<Map<String, Any?>>(
      url = "accountBook/set/assess/permission",
      data = mapOf(
          "userId" to targetId,
          "bookId" to currentBookId,
          "type" to type.type
      )
  )
}
