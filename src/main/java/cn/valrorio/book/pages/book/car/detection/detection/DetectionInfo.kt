/*
 * Bundles a person, a date and a status whose default is a fixed non-empty value, not empty.
 */
package cn.valrorio.book.pages.book.car.detection.detection

data class DetectionInfo(
    val person: DetectionPerson = DetectionPerson(),
    val date: String = "",
    val status: String = "初检"
) {
    /**
     * The person entry holds whatever DetectionPerson.toPayload returns, not the object itself.
     */
    fun toPayload(): Map<String, Any> = mapOf(
        "person" to person.toPayload(),
        "date" to date,
        "status" to status
    )
}
