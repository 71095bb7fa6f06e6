/*
 * Carries the image URL, local path, title and summary for a share, with no defaults.
 */
package cn.valrorio.book.pages.book.car.export_car

data class ExportSharePayload(
    val imageUrl: String,
    val imageLocalPath: String,
    val title: String,
    val summary: String
)
