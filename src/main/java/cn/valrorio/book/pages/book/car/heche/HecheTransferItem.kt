/*
 * Mutable record of one transfer (amount, remainder, pay status, date, type and payer), where
 * every field has a default, so an empty instance can be built.
 */
package cn.valrorio.book.pages.book.car.heche

data class HecheTransferItem(
    var money: MoneyField = MoneyField(),
    var remainder: MoneyField = MoneyField(),
    var payStatus: String = "",
    var payDate: String = "",
    var payType: String = "其他",
    var payTypeId: Long = 0,
    var payer: HechePerson = HechePerson(),
)
