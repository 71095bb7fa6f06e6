/*
 * Names the two kinds of course media: image and video.
 */
package cn.valrorio.user.pages.user.course.add

internal enum class CourseMediaType {
    Image,
    Video
}
