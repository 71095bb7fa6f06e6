/*
 * Person attached to a detail entry; every field defaults to empty or zero.
 */
package cn.valrorio.book.pages.book.car.detection.compare.details

data class DetailsComparePerson(
    val name: String = "",   //姓名
    val userId: Long = 0,  //用户id
    val portrait: String = ""      //用户头像
)
