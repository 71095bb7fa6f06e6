/*
 * Carries share fields with blank defaults and derives fallback link and description values.
 */
package cn.valrorio.discover.pages.discover.battery_report.details

data class BatteryShareData(
    val href: String = "",
    val title: String = "",
    val summary: String = "",
    val imageUrl: String = "",
    val desc: String = "",
    val path: String = "",
    val configImg: String = "",
) {
    val shareLink: String
        get() = path.ifBlank { href }.ifBlank { imageUrl }
    val shareDescription: String
        get() = summary.ifBlank { desc }
}
