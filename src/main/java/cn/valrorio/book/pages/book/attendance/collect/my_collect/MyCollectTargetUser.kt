/*
 * Holds the user whose attendance is shown; a default instance has id 0, an empty name and a fixed
 * portrait image.
 */
package cn.valrorio.book.pages.book.attendance.collect.my_collect

/**
 * All fields have defaults, so an empty constructor call gives a placeholder user until a real one
 * is loaded.
 */
internal data class MyCollectTargetUser(
    val userId: Long = 0,
    val name: String = "",
    val portraitUrl: String = "https://assets.example/common/bg/46aeda5af72f44ba818423c6cb54799a.png",
)
