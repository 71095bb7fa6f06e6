/*
 * Holds one tutorial video's numeric id, its URL and its name.
 */
package cn.valrorio.user.pages.user.course.playing

private data class TutorialVideo(
    val id: Long,
    val url: String,
    val name: String
)
