package cn.valrorio.user.pages.user.course.add

/**
 * This selects which upload path uploadMediaUrl takes.
 */
private enum class CourseMediaType {
    Image,
    Video
}
