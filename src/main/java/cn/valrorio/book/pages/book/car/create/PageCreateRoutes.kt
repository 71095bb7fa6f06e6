/*
 * Builds the parameter maps for opening the add-cost and add-sale pages of a car bill and hands
 * them to a navigation callback that the caller supplies. Both routes read the bill, book id,
 * book, target, role and overview permission from the given BillService and the shared
 * bookService. They then register the BillService in serviceRegistry under the route bill id, and
 * only after that call onNavigate with a fixed page path. Neither route returns anything; the
 * callback alone decides how navigation happens.
 */
package cn.valrorio.book.pages.book.car.create

import cn.valrorio.book.services.BillService
import cn.valrorio.book.services.serviceRegistry
import cn.valrorio.common.models.CommonCostItem
import cn.valrorio.common.models.CommonSaleItem
import cn.valrorio.common.services.bookService

internal object PageCreateRoutes {
    fun openCostPage(
        billService: BillService,
        routeBillId: Long,
        params: Map<String, Any?>,
        onNavigate: (String, Map<String, Any?>) -> Unit,
    ) {
        // The bill is read once, then passed to the page both whole and split into separate fields
        // such as billType, closed, costList and costArray.
        val bill = billService.getBill()
        // The bookId param is converted with the shared bookService's current id as the second
        // argument. The result is sent to the page and used to fetch the book; if that book is
        // null, bookOwnerVip becomes empty and bookDetails false.
        val bookId = params["bookId"].asCreateLong(bookService.bookId)
        val book = bookService.getBook(bookId)
        val target = billService.targetParams()
        val role = billService.currentBookRole()
        val overviewAuth = billService.overviewAuth()
        // Registration comes before onNavigate, so the service is already stored under routeBillId
        // when the callback runs; the page receives that same id as both billId and routeBillId.
        serviceRegistry.setBillService(routeBillId, billService)
        // Add mode is signalled by index -1, costId 0 and an empty CommonCostItem, and
        // canModifyCostItem is asked with null because no item exists yet. A blank billType is
        // replaced by the default string, and carTip repeats carSystem. When target is null, null
        // is handed to asCreateString for targetName.
        onNavigate(
            "pages/book/car/cost/cost",
            mapOf(
                "mode" to "add",
                "index" to -1,
                "billId" to routeBillId,
                "routeBillId" to routeBillId,
                "bookId" to bookId,
                "bill" to bill,
                "isAssess" to bill.isAssess,
                "costId" to 0L,
                "title" to "记一笔成本",
                "billType" to bill.billType.ifBlank { "二手车" },
                "carSystem" to bill.carSystem,
                "carTip" to bill.carSystem,
                "shareContent" to "",
                "closed" to bill.closed,
                "canDelCost" to billService.canDeleteCost(),
                "canModifyInfo" to billService.canModifyCostItem(null),
                "overviewAuth" to overviewAuth,
                "target" to target,
                "targetName" to target?.get("name").asCreateString(),
                "bookOwnerVip" to (book?.owner?.vip.orEmpty()),
                "bookRole" to role,
                "bookDetails" to (book?.bookDetails ?: false),
                "cost" to CommonCostItem(),
                "costList" to bill.costList,
                "costArray" to bill.costArray,
            ),
        )
    }

    /**
     * Follows the same steps and order as openCostPage, including registering the service before
     * navigating. It opens the sale page instead and adds sale permissions, sale status and a
     * nested saleData map.
     */
    fun openSalePage(
        billService: BillService,
        routeBillId: Long,
        params: Map<String, Any?>,
        onNavigate: (String, Map<String, Any?>) -> Unit,
    ) {
        val bill = billService.getBill()
        val bookId = params["bookId"].asCreateLong(bookService.bookId)
        val book = bookService.getBook(bookId)
        val target = billService.targetParams()
        val role = billService.currentBookRole()
        val overviewAuth = billService.overviewAuth()
        serviceRegistry.setBillService(routeBillId, billService)
        // Beyond the shared fields, a blank saleStatus gets a default and canModifySalePerson is
        // also checked with null. In saleData, a blank salePersonInfo name falls back to
        // bill.salePerson, so name "" with salePerson "A" gives "A". saleType defaults only its
        // type; the money fields pass through unchanged.
        onNavigate(
            "pages/book/car/sale/sale",
            mapOf(
                "mode" to "add",
                "index" to -1,
                "billId" to routeBillId,
                "routeBillId" to routeBillId,
                "bookId" to bookId,
                "saleId" to 0L,
                "title" to "记一笔收入",
                "billType" to bill.billType.ifBlank { "二手车" },
                "carSystem" to bill.carSystem,
                "carTip" to bill.carSystem,
                "shareContent" to "",
                "closed" to bill.closed,
                "canDelSale" to billService.canDeleteSale(),
                "canModifyInfo" to billService.canModifySaleItem(null),
                "canModifyPerson" to billService.canModifySalePerson(null),
                "saleStatus" to bill.saleStatus.ifBlank { "库存" },
                "saleStatusAuth" to billService.canSwitchSaleStatus(),
                "overviewAuth" to overviewAuth,
                "target" to target,
                "targetName" to target?.get("name").asCreateString(),
                "bookOwnerVip" to (book?.owner?.vip.orEmpty()),
                "bookRole" to role,
                "bookDetails" to (book?.bookDetails ?: false),
                "bill" to bill,
                "sale" to CommonSaleItem(),
                "saleList" to bill.saleList,
                "saleArray" to bill.saleArray,
                "saleData" to mapOf(
                    "salePerson" to mapOf(
                        "name" to bill.salePersonInfo.name.ifBlank { bill.salePerson },
                        // Falls back to the bill's sale person id when the info carries no valid user id
                        "userId" to (bill.salePersonInfo.userId.takeIf { it > 0L } ?: bill.salePersonId.asCreateLong()),
                    ),
                    "saleDate" to bill.saleDate,
                    "portrait" to bill.portrait.salePerson,
                    "saleType" to mapOf(
                        "type" to bill.saleType.type.ifBlank { "全款销售" },
                        "money" to bill.saleType.money,
                        "downPayment" to bill.saleType.downPayment,
                        "monthlyMoney" to bill.saleType.monthlyMoney,
                        "loanCompany" to bill.saleType.loanCompany,
                    ),
                ),
                "customer" to bill.customer,
            ),
        )
    }
}
