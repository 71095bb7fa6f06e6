/*
 * Value type for a detection person; toPayload turns its three fields into a request map.
 */
package cn.valrorio.book.pages.book.car.detection.detection

data class DetectionPerson(val userId: Long = 0L, val name: String = "", val portrait: String = "") {
  fun toPayload(): Map<String, Any> = mapOf(
    "userId" to userId,
    "name" to name,
    "portrait" to portrait,
  )
}
