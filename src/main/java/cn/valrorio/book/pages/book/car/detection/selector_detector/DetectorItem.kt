/*
 * Describes one selectable detector: it picks the name to show, filters by keyword, and turns a
 * choice into a result map.
 */
package cn.valrorio.book.pages.book.car.detection.selector_detector

data class DetectorItem(
    val userId: Long = 0,
    val name: String = "",
    val portrait: String = "",
    val phone: String = "",
    val identityStatus: String = "",
    val realname: String = "",
    val signature: String = ""
) {
    fun displayName(): String {
        // Realname is used only for that exact status and a non-blank realname, so an item with
        // any other status shows name.
        return if (identityStatus == "已实名" && realname.isNotBlank()) realname else name
    }

    fun matches(keyword: String): Boolean {
        val normalized = keyword.normalizeDetectorKeyword()
        // A keyword that is blank after normalizing matches every item.
        if (normalized.isBlank()) return true
        return displayName().normalizeDetectorKeyword().contains(normalized) ||
            name.normalizeDetectorKeyword().contains(normalized) ||
            realname.normalizeDetectorKeyword().contains(normalized) ||
            phone.normalizeDetectorKeyword().contains(normalized)
    }

    /**
     * The map reuses displayName, so its name follows the same realname rule.
     */
    fun toSelectResult(): Map<String, Any> {
        return mapOf(
            "name" to displayName(),
            "userId" to userId,
            "portrait" to portrait,
            "identityStatus" to identityStatus
        )
    }
}
