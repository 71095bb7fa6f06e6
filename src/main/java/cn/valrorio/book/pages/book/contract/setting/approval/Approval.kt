package cn.valrorio.book.pages.book.contract.setting.approval

import androidx.compose.runtime.Composable
import androidx.compose.runtime.saveable.listSaver

private const val APPROVAL_PERSON_EVENT_PREFIX = "approval.person"
private const val ROUTE_SELECTOR = "pages/book/common/selector/selector"

/**
 * Restore reads by position and casts, so the save order must match the indices below. Changing a
 * field's type makes the cast throw when state is restored.
 */
private val ApprovalBookContextSaver = listSaver<ApprovalBookContext, Any>(
    save = {
        listOf(it.bookId, it.bookRole, it.manageContract)
    },
    restore = {
        ApprovalBookContext(
            bookId = it[0] as Long,
            bookRole = it[1] as String,
            manageContract = it[2] as Boolean
        )
    }
)

/**
 * Same positional order: userId, name, portrait, realname. Saved items are typed Any, so none of
 * these may be null.
 */
private val ApprovalPersonSaver = listSaver<ApprovalPerson, Any>(
    save = {
        listOf(it.userId, it.name, it.portrait, it.realname)
    },
    restore = {
        ApprovalPerson(
            userId = it[0] as Long,
            name = it[1] as String,
            portrait = it[2] as String,
            realname = it[3] as String
        )
    }
)

@Composable
fun BookContractSettingApprovalApprovalPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }
) = CashbookContractSettingApprovalApprovalPage(params, onBack, onNavigate)
