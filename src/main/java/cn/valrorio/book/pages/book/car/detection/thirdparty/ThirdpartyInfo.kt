/*
 * Every property has a default, so ThirdpartyInfo() builds with no arguments, including a default
 * person.
 */
package cn.valrorio.book.pages.book.car.detection.thirdparty

data class ThirdpartyInfo(
    val token: String = "",
    val person: ThirdpartyInfoPerson = ThirdpartyInfoPerson(),
    val date: String = "",
    val status: String = ""
)
