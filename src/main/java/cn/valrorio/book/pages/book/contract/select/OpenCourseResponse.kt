/*
 * Posts the fixed id 26 to app/get/tutorial and returns httpManager's result as a map.
 */
package cn.valrorio.book.pages.book.contract.select

import cn.valrorio.core.services.httpManager

internal suspend fun openCourseResponse(): Map<String, Any> {
  return httpManager.post(
    "app/get/tutorial",
    mapOf("id" to 26),
  )
}
