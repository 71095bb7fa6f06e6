/*
 * Defaults let ThirdpartyInfoPerson() build with no arguments, with userId 0.
 */
package cn.valrorio.book.pages.book.car.detection.thirdparty

data class ThirdpartyInfoPerson(
    val userId: Long = 0,
    val name: String = "",
    val portrait: String = ""
)
