/*
 * Holds the two person names tied to a car's profit: the one who took the car in and the one who
 * sold it.
 */
package cn.valrorio.book.pages.book.car.profit

data class ProfitPortraitLite(
    val getcarPerson: String = "",                //收车人
    val salePerson: String = "",                  //卖车人
)
