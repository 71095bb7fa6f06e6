package cn.valrorio.valrorio.router

import androidx.compose.runtime.Composable
import cn.valrorio.finance.pages.bookset.manage.contacts.code.ContactsCodePage
import cn.valrorio.finance.pages.bookset.manage.contacts.contacts.ContactsPage
import cn.valrorio.finance.pages.bookset.manage.contacts.info.ContactsInfoPage
import cn.valrorio.finance.pages.bookset.manage.contacts.invite.BooksetInvitePage
import cn.valrorio.finance.pages.bookset.manage.contacts.role.ContactsRolePage
import cn.valrorio.finance.pages.bookset.manage.create.ManageCreatePage
import cn.valrorio.finance.pages.bookset.manage.linkbook.ManageLinkbookPage
import cn.valrorio.finance.pages.bookset.manage.permission.ManagePermissionPage
import cn.valrorio.finance.pages.bookset.manage.setting.password.SettingPasswordPage
import cn.valrorio.finance.pages.bookset.manage.setting.setting.SettingPage
import cn.valrorio.finance.pages.bookset.manage.setting.subject.SettingSubjectPage
import cn.valrorio.finance.pages.bookset.manage.subject.add.SubjectAddPage
import cn.valrorio.finance.pages.bookset.manage.subject.edit.SubjectEditPage
import cn.valrorio.finance.pages.bookset.manage.subject.subject.SubjectPage
import cn.valrorio.finance.pages.bookset.manage.transfer.ManageTransferPage
import cn.valrorio.finance.pages.bookset.stat.assistcheck.StatAssistcheckAcsubjectPage
import cn.valrorio.finance.pages.bookset.stat.assistcheck.StatAssistcheckPage
import cn.valrorio.finance.pages.bookset.stat.balance.StatBalancePage
import cn.valrorio.finance.pages.bookset.stat.cashflow.StatCashflowPage
import cn.valrorio.finance.pages.bookset.stat.liabilities.StatLiabilitiesPage
import cn.valrorio.finance.pages.bookset.stat.paytaxes.StatPaytaxesPage
import cn.valrorio.finance.pages.bookset.stat.profit.StatProfitPage
import cn.valrorio.finance.pages.bookset.stat.subledger.StatSubledgerPage
import cn.valrorio.finance.pages.bookset.stat.subjects.StatSubjectsPage
import cn.valrorio.finance.pages.bookset.stat.subjects.StatSubjectsPropertyPage
import cn.valrorio.finance.pages.bookset.stat.subjects.components.StatSubjectsPropertydetailComponent
import cn.valrorio.finance.pages.bookset.stat.vouchers.StatVouchersPage
import cn.valrorio.finance.pages.bookset.stat.vouchers_book.StatVouchersBookVouchersBookPage
import cn.valrorio.finance.pages.bookset.subjects.bind.SubjectsBindPage

/**
 * Holds one slice of the route table; this part covers only the bookset manage and stat pages and
 * is written as a single when so the set of handled names can be read in one place.
 */
class ConvertedRouteRegistry {
// Renders the page for a normalized route name; returns false when the name is not handled here.
@Composable
private fun renderChunk9(routeName: String, entry: RouteEntry, actions: RouteActions): Boolean {
    // Matching is exact string equality on the full route, so a name with a leading slash, a query
    // string or different casing falls through to the false branch. Each key ends in a segment
    // that repeats its folder (subject/subject, add/add) except the stat subjects property and
    // propertydetail routes, so a new entry must copy the exact form the caller passes rather than
    // guess it from the page class name.
    when (routeName) {
        "pages/bookset/manage/subject/subject/subject" -> SubjectPage(entry.params, { renderChunk9Lambda1406Lambda1405(actions) }, { name, extras -> renderChunk9Lambda1408Lambda1407(actions, name, extras) })
        "pages/bookset/manage/setting/subject/subject" -> SettingSubjectPage(entry.params, { renderChunk9Lambda1394Lambda1393(actions) }, { name, extras -> renderChunk9Lambda1396Lambda1395(actions, name, extras) })
        "pages/bookset/manage/contacts/code/code" -> ContactsCodePage(entry.params, { renderChunk9Lambda1354Lambda1353(actions) }, { name, extras -> renderChunk9Lambda1356Lambda1355(actions, name, extras) })
        "pages/bookset/manage/subject/add/add" -> SubjectAddPage(entry.params, { renderChunk9Lambda1398Lambda1397(actions) }, { name, extras -> renderChunk9Lambda1400Lambda1399(actions, name, extras) })
        "pages/bookset/manage/permission/permission" -> ManagePermissionPage(entry.params, { renderChunk9Lambda1382Lambda1381(actions) }, { name, extras -> renderChunk9Lambda1384Lambda1383(actions, name, extras) })
        "pages/bookset/manage/setting/password/password" -> SettingPasswordPage(entry.params, { renderChunk9Lambda1386Lambda1385(actions) }, { name, extras -> renderChunk9Lambda1388Lambda1387(actions, name, extras) })
        "pages/bookset/stat/subjects/property" -> StatSubjectsPropertyPage(entry.params, { renderChunk9Lambda1432Lambda1431(actions) }, { name, extras -> renderChunk9Lambda1434Lambda1433(actions, name, extras) })
        "pages/bookset/manage/create/create" -> ManageCreatePage(entry.params, { renderChunk9Lambda1374Lambda1373(actions) }, { name, extras -> renderChunk9Lambda1376Lambda1375(actions, name, extras) })
        "pages/bookset/manage/subject/edit/edit" -> SubjectEditPage(entry.params, { renderChunk9Lambda1402Lambda1401(actions) }, { name, extras -> renderChunk9Lambda1404Lambda1403(actions, name, extras) })
        "pages/bookset/manage/contacts/invite/invite" -> BooksetInvitePage(entry.params, { renderChunk9Lambda1366Lambda1365(actions) }, { name, extras -> renderChunk9Lambda1368Lambda1367(actions, name, extras) })
        "pages/bookset/stat/assistcheck/acsubject" -> StatAssistcheckAcsubjectPage(entry.params, { renderChunk9Lambda1412Lambda1411(actions) }, { name, extras -> renderChunk9Lambda1414Lambda1413(actions, name, extras) })
        "pages/bookset/manage/contacts/role/role" -> ContactsRolePage(entry.params, { renderChunk9Lambda1370Lambda1369(actions) }, { name, extras -> renderChunk9Lambda1372Lambda1371(actions, name, extras) })
        "pages/bookset/manage/setting/setting/setting" -> SettingPage(entry.params, { renderChunk9Lambda1390Lambda1389(actions) }, { name, extras -> renderChunk9Lambda1392Lambda1391(actions, name, extras) })
        "pages/bookset/manage/transfer/transfer" -> ManageTransferPage(entry.params, { renderChunk9Lambda1410Lambda1409(actions) })
        "pages/bookset/stat/balance/balance" -> StatBalancePage(entry.params, { renderChunk9Lambda1420Lambda1419(actions) }, { name, extras -> renderChunk9Lambda1422Lambda1421(actions, name, extras) })
        "pages/bookset/manage/linkbook/linkbook" -> ManageLinkbookPage(entry.params, { renderChunk9Lambda1378Lambda1377(actions) }, { name, extras -> renderChunk9Lambda1380Lambda1379(actions, name, extras) })
        "pages/bookset/stat/assistcheck/assistcheck" -> StatAssistcheckPage(entry.params, { renderChunk9Lambda1416Lambda1415(actions) }, { name, extras -> renderChunk9Lambda1418Lambda1417(actions, name, extras) })
        "pages/bookset/subjects/bind/bind" -> SubjectsBindPage(entry.params, { renderChunk9Lambda1456Lambda1455(actions) }, { name, extras -> renderChunk9Lambda1458Lambda1457(actions, name, extras) })
        "pages/bookset/stat/liabilities/liabilities" -> StatLiabilitiesPage(entry.params, { renderChunk9Lambda1426Lambda1425(actions) })
        "pages/bookset/stat/profit/profit" -> StatProfitPage(entry.params, { renderChunk9Lambda1430Lambda1429(actions) })
        "pages/bookset/stat/subledger/subledger" -> StatSubledgerPage(entry.params, { renderChunk9Lambda1444Lambda1443(actions) }, { name, extras -> renderChunk9Lambda1446Lambda1445(actions, name, extras) })
        "pages/bookset/stat/paytaxes/paytaxes" -> StatPaytaxesPage(entry.params, { renderChunk9Lambda1428Lambda1427(actions) })
        "pages/bookset/stat/cashflow/cashflow" -> StatCashflowPage(entry.params, { renderChunk9Lambda1424Lambda1423(actions) })
        "pages/bookset/stat/vouchers/vouchers" -> StatVouchersPage(entry.params, { renderChunk9Lambda1452Lambda1451(actions) }, { name, extras -> renderChunk9Lambda1454Lambda1453(actions, name, extras) })
        "pages/bookset/manage/contacts/info/info" -> ContactsInfoPage(entry.params, { renderChunk9Lambda1362Lambda1361(actions) }, { name, extras -> renderChunk9Lambda1364Lambda1363(actions, name, extras) })
        "pages/bookset/stat/subjects/subjects" -> StatSubjectsPage(entry.params, { renderChunk9Lambda1440Lambda1439(actions) }, { name, extras -> renderChunk9Lambda1442Lambda1441(actions, name, extras) })
        "pages/bookset/stat/subjects/components/propertydetail" -> StatSubjectsPropertydetailComponent(entry.params, { renderChunk9Lambda1436Lambda1435(actions) }, { name, extras -> renderChunk9Lambda1438Lambda1437(actions, name, extras) })
        "pages/bookset/stat/vouchers-book/vouchers-book", "pages/bookset/stat/vouchers_book/vouchers_book" -> StatVouchersBookVouchersBookPage(entry.params, { renderChunk9Lambda1448Lambda1447(actions) }, { name, extras -> renderChunk9Lambda1450Lambda1449(actions, name, extras) })
        "pages/bookset/manage/contacts/contacts/contacts" -> ContactsPage(entry.params, { renderChunk9Lambda1358Lambda1357(actions) }, { name, extras -> renderChunk9Lambda1360Lambda1359(actions, name, extras) })
        else -> return false
    }
    // Reached only after a branch has rendered a page; the else branch returns false before this
    // point, which lets the caller try the next table with the same name. Since every case runs
    // only one page call, no name ever renders two pages in one pass.
    return true
}

}
