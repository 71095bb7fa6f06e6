package cn.valrorio.book.pages.book.car.profit_details

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.book.pages.book.car.create.components.BillItem
import cn.valrorio.book.services.BookServiceBookContact
import cn.valrorio.common.services.getDisplayService

@Composable
private fun ProfitDetailsSaleItems(
    memberIndex: Int,
    list: List<BillSaleGroup>,
    info: ProfitDetailsBillInfo,
    onToggle: (Int) -> Unit
) {
    // With no sale groups, a placeholder row is shown instead of bill items.
    if (list.isEmpty()) {
        ProfitDetailsEmptyRow("无收款项")
        return
    }
    // The index passed to onToggle is the group's position in this list.
    list.forEachIndexed { index, item ->
        BillItem(
            "收入",
            item = item.toCommonSaleItem(),
            saleTypeInfo = info.saleType.toBillItemSaleTypeView(),
            salePersonInfo = info.salePerson,
            saleDateInfo = info.saleDate,
            index = index,
            onShowAllClick = {
                onToggle(index)
            }
        )
    }
}

/**
 * 空状态行
 */
@Composable
private fun ProfitDetailsEmptyRow(text: String) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(60.dp)
            .background(colorResource(R.color.color_F0F0F0)),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            color = colorResource(R.color.color_606060),
            fontSize = getDisplayService().getFontSize(12f).sp,
            lineHeight = getDisplayService().getFontSize(12f).sp
        )
    }
}

/**
 * 解析成员在账本中的显示角色
 */
private fun resolveMemberRole(bookRole: String, managerRole: Boolean, roleName: String): String =
    when {
        // Order matters. The book role "管理员" is shown as "创建人", and a partner with managerRole is
        // shown as "管理员". A custom roleName applies only after the partner checks and before the
        // employee mappings.
        bookRole == "管理员" -> "创建人"
        bookRole == "合伙人" && managerRole -> "管理员"
        bookRole == "合伙人" -> "合伙人"
        roleName.isNotBlank() -> roleName
        bookRole == "核心员工" -> "核心成员"
        bookRole == "员工" -> "账本成员"
        bookRole.isNotBlank() -> bookRole
        else -> "账本成员"
    }

/**
 * 构建成员行列表
 */
fun buildMemberRows(
    bill: ProfitDetailsBillInfo,
    contacts: List<BookServiceBookContact>
): List<MemberRow> {
    val rows = mutableListOf<MemberRow>()
    // Holds the ids that already have a contact row, so the later passes skip them and amounts are
    // never counted twice.
    val contactIds = mutableSetOf<Long>()

    for (contact in contacts) {
        val uid = contact.userId
        // Contacts with a non-positive id get no row and are not added to contactIds. Items paid
        // by such an id fall through to the later passes.
        if (uid <= 0) continue
        contactIds.add(uid)

        val costGroupsForMember = mutableListOf<BillCostGroup>()
        var memberCostMoney = 0.0
        // A group is listed once for the member even if several of its items match, but every
        // matching item's money is added to the total.
        for (g in bill.costList) {
            var hasMember = false
            for (item in g.items) {
                if (item.payer.userId == uid && item.payer.userId != 0L) {
                    hasMember = true
                    memberCostMoney += item.money.value
                }
            }
            if (hasMember) {
                costGroupsForMember.add(g)
            }
        }
        val saleGroupsForMember = mutableListOf<BillSaleGroup>()
        var memberSaleMoney = 0.0
        for (g in bill.saleList) {
            var hasMember = false
            for (item in g.items) {
                if (item.payee.userId == uid && item.payee.userId != 0L) {
                    hasMember = true
                    memberSaleMoney += item.money.value
                }
            }
            if (hasMember) {
                saleGroupsForMember.add(g)
            }
        }

        // A contact's profit is their own cost total plus getMemberProfit for their id and role.
        val memberProfitMoney =
            memberCostMoney + bill.getMemberProfit(uid, contact.role)
        rows.add(
            makeMemberRow(
                userId = uid,
                name = contact.name,
                portrait = contact.portrait,
                costMoney = memberCostMoney,
                costItems = costGroupsForMember,
                saleMoney = memberSaleMoney,
                saleItems = saleGroupsForMember,
                profitMoney = memberProfitMoney,
                remarks = "",
                role = resolveMemberRole(
                    bookRole = contact.role,
                    managerRole = asBoolean(contact.managerRole),
                    roleName = contact.roleName
                )
            )
        )
    }

    // This second pass picks up payers who are not current contacts, keyed by userId. For such
    // rows profit simply tracks cost: items of 30 and 20 give cost 50 and profit 50.
    for (g in bill.costList) {
        for (item in g.items) {
            val payerUid = item.payer.userId
            if (payerUid == 0L || payerUid in contactIds) continue
            val idx = rows.indexOfFirst { it.userId == payerUid }
            if (idx >= 0) {
                val row = rows[idx]
                val newCost = row.cost.money.value + item.money.value
                rows[idx] = row.copy(
                    cost = row.cost.copy(
                        money = makeMoney(newCost),
                        items = row.cost.items + g
                    ),
                    profitInfo = makeMoney(newCost)
                )
            } else {
                rows.add(
                    makeMemberRow(
                        userId = payerUid,
                        name = item.payer.name,
                        portrait = "",
                        costMoney = item.money.value,
                        costItems = listOf(g),
                        saleMoney = 0.0,
                        saleItems = emptyList(),
                        profitMoney = item.money.value,
                        remarks = "前账本内成员"
                    )
                )
            }
        }
    }
    // Sale items for non-contacts add to sale money only; the profit set by the cost passes is
    // left unchanged.
    for (g in bill.saleList) {
        for (item in g.items) {
            val payeeUid = item.payee.userId
            if (payeeUid == 0L || payeeUid in contactIds) continue
            val idx = rows.indexOfFirst { it.userId == payeeUid }
            if (idx >= 0) {
                val row = rows[idx]
                val newSale = row.sale.money.value + item.money.value
                rows[idx] = row.copy(
                    sale = row.sale.copy(
                        money = makeMoney(newSale),
                        items = row.sale.items + g
                    )
                )
            } else {
                rows.add(
                    makeMemberRow(
                        userId = payeeUid,
                        name = item.payee.name,
                        portrait = "",
                        costMoney = 0.0,
                        costItems = emptyList(),
                        saleMoney = item.money.value,
                        saleItems = listOf(g),
                        profitMoney = 0.0,
                        remarks = "前账本内成员"
                    )
                )
            }
        }
    }

    // Payers with userId 0 are not book members and have no id, so their rows are keyed by name
    // alone. Two different people with the same name share one row.
    for (g in bill.costList) {
        for (item in g.items) {
            if (item.payer.userId != 0L) continue
            val name = item.payer.name
            val idx = rows.indexOfFirst { it.userId == 0L && it.name == name }
            if (idx >= 0) {
                val row = rows[idx]
                val newCost = row.cost.money.value + item.money.value
                rows[idx] = row.copy(
                    cost = row.cost.copy(
                        money = makeMoney(newCost),
                        items = row.cost.items + g
                    ),
                    profitInfo = makeMoney(newCost)
                )
            } else {
                rows.add(
                    makeMemberRow(
                        userId = 0L,
                        name = name,
                        portrait = "",
                        costMoney = item.money.value,
                        costItems = listOf(g),
                        saleMoney = 0.0,
                        saleItems = emptyList(),
                        profitMoney = item.money.value,
                        remarks = "非账本内成员"
                    )
                )
            }
        }
    }
    for (g in bill.saleList) {
        for (item in g.items) {
            if (item.payee.userId != 0L) continue
            val name = item.payee.name
            val idx = rows.indexOfFirst { it.userId == 0L && it.name == name }
            if (idx >= 0) {
                val row = rows[idx]
                val newSale = row.sale.money.value + item.money.value
                rows[idx] = row.copy(
                    sale = row.sale.copy(
                        money = makeMoney(newSale),
                        items = row.sale.items + g
                    )
                )
            } else {
                rows.add(
                    makeMemberRow(
                        userId = 0L,
                        name = name,
                        portrait = "",
                        costMoney = 0.0,
                        costItems = emptyList(),
                        saleMoney = item.money.value,
                        saleItems = listOf(g),
                        profitMoney = 0.0,
                        remarks = "非账本内成员"
                    )
                )
            }
        }
    }
    // The done flag is recomputed here, after all merging, so it sees each group's final items. A
    // group counts as done only when it holds exactly one item and its status passes isDoneStatus:
    // true is passed for cost groups, false for sale groups.
    return rows.map { row ->
        row.copy(
            cost = row.cost.copy(
                items = row.cost.items.map { g ->
                    g.copy(done = g.items.size == 1 && g.payStatus.isDoneStatus(true))
                }
            ),
            sale = row.sale.copy(
                items = row.sale.items.map { g ->
                    g.copy(done = g.items.size == 1 && g.saleStatus.isDoneStatus(false))
                }
            )
        )
    }
}

/**
 * Rows built for non-contacts keep the default empty role. remarks is stored as inStatus.
 */
private fun makeMemberRow(
    userId: Long,
    name: String,
    portrait: String,
    costMoney: Double,
    costItems: List<BillCostGroup>,
    saleMoney: Double,
    saleItems: List<BillSaleGroup>,
    profitMoney: Double,
    remarks: String,
    role: String = ""
): MemberRow =
    MemberRow(
        userId = userId,
        name = name,
        memberAvatar = portrait,
        cost = MemberCostView(
            money = makeMoney(costMoney),
            items = costItems
        ),
        sale = MemberSaleView(
            money = makeMoney(saleMoney),
            items = saleItems
        ),
        profitInfo = makeMoney(profitMoney),
        role = role,
        inStatus = remarks
    )
