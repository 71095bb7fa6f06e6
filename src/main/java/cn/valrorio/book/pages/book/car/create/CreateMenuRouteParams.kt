/*
 * Builds the parameter map that opens a sale editing screen from a BillService's current bill, and
 * formats two derived bill facts: whether the car counts as new energy and a short car tip line.
 * buildSaleRouteParams finds the sale item first, then combines bill fields, permission checks on
 * the service and book data into one map. Blank fields get fixed defaults.
 */
package cn.valrorio.book.pages.book.car.create

import cn.valrorio.book.services.BillService
import cn.valrorio.common.models.BillDetail
import cn.valrorio.common.models.CommonSaleItem
import cn.valrorio.common.services.getBookService

internal object CreateMenuRouteParams {

    fun buildSaleRouteParams(
        billService: BillService,
        routeBillId: Long,
        bookId: Long
    ): Map<String, Any?> {
        // The bill is read once, so every field in the map comes from this one object.
        val bill = billService.bill
        // First non-refunded item whose name marks it as the selling price
        val saleIndex = bill.saleList.indexOfFirst {
            // A blank saleName falls back to name, so items that only set name can still match.
            val saleName = it.saleName.ifBlank { it.name }
            // "销售价" matches as a substring but "成交价" only exactly, and refund must be exactly 0.0.
            it.refund == 0.0 && (saleName.contains("销售价") || saleName == "成交价")
        }
        // With no match saleIndex is -1, so getOrNull gives null: mode becomes "add", saleId
        // becomes 0L and "sale" is the map of an empty CommonSaleItem.
        val currentSale = bill.saleList.getOrNull(saleIndex)
        val currentBook = getBookService().getBook(bookId)
        val target = billService.targetParams()
        val bookRole = billService.currentBookRole()
        val overviewAuth = billService.overviewAuth()

        // Both billId and routeBillId carry the caller's routeBillId, not bill.billId. In saleData
        // the person name falls back to bill.salePerson when blank, and userId falls back to
        // salePersonId when it is not positive.
        return mapOf(
            "mode" to if (saleIndex >= 0) "edit" else "add",
            "index" to saleIndex,
            "billId" to routeBillId,
            "routeBillId" to routeBillId,
            "bookId" to bookId,
            "saleId" to (currentSale?.saleId ?: 0L),
            "title" to "销售价",
            "billType" to bill.billType.ifBlank { "二手车" },
            "carSystem" to bill.carSystem,
            "carTip" to bill.carSystem,
            "shareContent" to "",
            "closed" to bill.closed,
            "canDelSale" to billService.canDeleteSale(),
            "canModifyInfo" to billService.canModifySaleItem(currentSale),
            "canModifyPerson" to billService.canModifySalePerson(currentSale),
            "saleStatus" to bill.saleStatus.ifBlank { "库存" },
            "saleStatusAuth" to billService.canSwitchSaleStatus(),
            "overviewAuth" to overviewAuth,
            "target" to target,
            "targetName" to asCreateString(target?.get("name")),
            "bookOwnerVip" to (currentBook?.owner?.vip ?: ""),
            "bookRole" to bookRole,
            "bookDetails" to (currentBook?.bookDetails ?: false),
            "bill" to bill,
            "sale" to (currentSale ?: CommonSaleItem()).toCreatePlainMap(),
            "saleList" to bill.saleList.map { it.toCreatePlainMap() },
            "saleArray" to bill.saleArray,
            "saleData" to mapOf(
                "salePerson" to mapOf(
                    "name" to bill.salePersonInfo.name.ifBlank { bill.salePerson },
                    "userId" to (bill.salePersonInfo.userId.takeIf { it > 0L } ?: asCreateLong(bill.salePersonId))
                ),
                "saleDate" to bill.saleDate,
                "portrait" to bill.portrait.salePerson,
                "saleType" to mapOf(
                    "type" to bill.saleType.type.ifBlank { "全款销售" },
                    "money" to bill.saleType.money,
                    "downPayment" to bill.saleType.downPayment,
                    "monthlyMoney" to bill.saleType.monthlyMoney,
                    "loanCompany" to bill.saleType.loanCompany
                )
            ),
            "customer" to bill.customer
        )
    }

    /**
     * Any substring match is enough, so a blank energyType and carMotor give false.
     */
    fun isNewEnergyCar(bill: BillDetail): Boolean {
        val energyType = bill.energyType.trim()
        val carMotor = bill.carMotor.trim()
        return energyType.contains("电") ||
                energyType.contains("新能源") ||
                carMotor.contains("电")
    }

    fun buildMaintenanceCarTip(bill: BillDetail): String {
        val timeText = when {
            // Bills whose type is not "新车" use firstLicenceDate, "新车" bills use departureDate with
            // "出厂" appended, and a blank date leaves the time text empty.
            bill.billType.trim() != "新车" && bill.firstLicenceDate.trim().isNotBlank() -> bill.firstLicenceDate.trim()
            bill.billType.trim() == "新车" && bill.departureDate.trim().isNotBlank() -> "${bill.departureDate.trim()}出厂"
            else -> ""
        }
        // Only the "卡车货车" car type puts truckType before carSystem, for example "T S" when
        // truckType is "T" and carSystem is "S".
        val carSpecText = when (bill.carType.trim()) {
            "卡车货车" -> when {
                bill.truckType.trim().isNotBlank() && bill.carSystem.trim().isNotBlank() ->
                    "${bill.truckType.trim()} ${bill.carSystem.trim()}"

                bill.truckType.trim().isNotBlank() -> bill.truckType.trim()
                else -> bill.carSystem.trim()
            }

            else -> bill.carSystem.trim()
        }
        // The single space appears only when both parts are non-blank, so either part alone is
        // returned without padding.
        return when {
            timeText.isBlank() -> carSpecText
            carSpecText.isBlank() -> timeText
            else -> "$timeText $carSpecText"
        }
    }
}
