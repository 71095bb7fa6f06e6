/*
 * Holds the share data for a maintenance record and picks fallback values for the link and the
 * description.
 */
package cn.valrorio.discover.pages.discover.car_maintain_record.details

internal data class MaintainRecordShareInfo(
    val title: String = "",
    val desc: String = "",
    val path: String = "",
    val imageUrl: String = "",
    val configImg: String = "",
    val href: String = "",
    val summary: String = ""
) {
    /**
     * A blank path falls back to href, then to imageUrl.
     */
    val shareLink: String
        get() = path.ifBlank { href }.ifBlank { imageUrl }

    val shareDescription: String
        get() = summary.ifBlank { desc }
}
