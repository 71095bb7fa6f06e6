package cn.valrorio.finance.pages.bookset.manage.manage

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.sp
import cn.valrorio.common.models.BookLink
import cn.valrorio.common.models.Bookset
import cn.valrorio.common.models.BooksetAccount
import cn.valrorio.common.models.BooksetCorp
import cn.valrorio.common.models.BooksetCreator
import cn.valrorio.common.models.BooksetMember
import cn.valrorio.common.services.bookManagerService
import cn.valrorio.common.services.booksetManagerService
import cn.valrorio.common.services.displayService
import cn.valrorio.core.database.entities.BooksetEntity
import cn.valrorio.finance.R

// Decoration of the password field: shows a hint while the text is empty.
@Composable
private fun PasswordMaskInnerTextField(
    text: String,
    innerTextField: @Composable () -> Unit,
){
    Box(modifier = Modifier, contentAlignment = Alignment.CenterStart) {
        if(text.isEmpty()){
            Text(
                text = "请输入账套独立密码",
                color = colorResource(R.color.color_A9A9A9),
                fontSize = displayService.getFontSize(14f).sp
            )
        }
        // The field is drawn after the hint, so it sits above it in the Box; both are left-aligned
        // and centred vertically.
        innerTextField()
    }
}

// Copies the bookset together with its lists and nested objects.
private fun Bookset.snapshot(): Bookset {
    // copy() alone would share the lists and nested objects with the source; the fresh lists and
    // copies keep later edits to the source out of the snapshot.
    return copy(
        bookIds = bookIds.toList(),
        encoder = encoder.toList(),
        account = account.copy(),
        corp = corp.copy(),
        books = books.map { it.copy() },
        memberList = memberList.map { it.copy() },
        creator = creator.copy(),
    )
}

// Other members of the managed books and of the booksets the user created, plus the user.
private fun calcManagerCount(uid: Long): Int {
    // Only books whose bookRole equals that literal count. A contactCount of zero or less is read
    // as 1, so such a book adds nothing.
    val fromBooks = bookManagerService.books
        .filter { it.bookRole == "管理员" }
        .sumOf { (it.contactCount.takeIf { c -> c > 0 } ?: 1) - 1 }
    // Only booksets whose uid matches the given uid count; a members value of zero or less adds
    // nothing, as above.
    val createdBooksets = booksetManagerService.booksets
        .filter { it.uid == uid }
        .sumOf { (it.members.takeIf { m -> m > 0 } ?: 1) - 1 }
    // Each counted book or bookset adds its members minus one, and one is added at the end.
    // Example: books with contactCount 3 and 0 plus a bookset with 2 members give 2 + 0 + 1 = 3,
    // returned as 4.
    return fromBooks.plus(createdBooksets).coerceAtLeast(0) + 1
}

/**
 * payload keeps the whole bookset in the map form from toMapValue, so toBookset can rebuild it
 * from the stored row.
 */
private fun List<Bookset>.toBooksetEntities(userId: Long): List<BooksetEntity> {
    return map { bookset ->
        BooksetEntity(
            userId = userId,
            bsId = bookset.bsId,
            name = bookset.name,
            members = bookset.members,
            creatorUid = bookset.uid,
            role = bookset.role,
            date = bookset.date,
            payload = bookset.toMapValue().toJsonString()
        )
    }
}

/**
 * Reads the map form written by toMapValue back into a bookset.
 */
private fun Map<String, Any?>.toBookset(): Bookset? {
    val bsId = this["bsId"].asLong()
    // A record without a positive bsId becomes null rather than a bookset with no usable id.
    if (bsId <= 0L) return null
    // Missing nested objects fall back to default instances, so the rest of the record is still
    // kept.
    return Bookset(
        uid = this["uid"].asLong(),
        bsId = bsId,
        name = this["name"].asString(),
        sname = this["sname"].asString(),
        date = this["date"].asString(),
        rule = this["rule"].asInt(),
        type = this["type"].asInt(),
        uptAuth = this["uptAuth"].asBoolean(),
        isAppr = this["isAppr"].asBoolean(),
        useCar = this["useCar"].asBoolean(),
        bookIds = this["bookIds"].asLongList(),
        role = this["role"].asString(),
        roleId = this["roleId"].asLong(),
        pwd = this["pwd"].asString(),
        encLevel = this["encLevel"].asInt(),
        encoder = this["encoder"].asLongList(),
        account = this["account"].asMap()?.toBooksetAccount() ?: BooksetAccount(),
        corp = this["corp"].asMap()?.toBooksetCorp() ?: BooksetCorp(),
        books = this["books"].asMapList().map { it.toBookLink() },
        members = this["members"].asInt(),
        memberList = this["memberList"].asMapList().map { it.toBooksetMember() },
        creator = this["creator"].asMap()?.toBooksetCreator() ?: BooksetCreator(),
    )
}

/**
 * Nested readers use the same keys as the matching toMapValue writers.
 */
private fun Map<String, Any?>.toBooksetAccount(): BooksetAccount {
    return BooksetAccount(
        taxNum = this["taxNum"].asString(),
        taxPwd = this["taxPwd"].asString(),
        address = this["address"].asString(),
        name = this["name"].asString(),
        phone = this["phone"].asString(),
        pwd = this["pwd"].asString()
    )
}

private fun Map<String, Any?>.toBooksetCorp(): BooksetCorp {
    return BooksetCorp(
        code = this["code"].asString(),
        legalPerson = this["legalPerson"].asString(),
        legalPhone = this["legalPhone"].asString(),
        person = this["person"].asString(),
        phone = this["phone"].asString(),
        address = this["address"].asString(),
        email = this["email"].asString(),
        number = this["number"].asString()
    )
}

private fun Map<String, Any?>.toBooksetCreator(): BooksetCreator {
    return BooksetCreator(
        uid = this["uid"].asLong(),
        name = this["name"].asString(),
        phone = this["phone"].asString(),
        avatar = this["avatar"].asString()
    )
}

private fun Map<String, Any?>.toBooksetMember(): BooksetMember {
    return BooksetMember(
        id = this["id"].asLong(),
        bsId = this["bsId"].asLong(),
        uid = this["uid"].asLong(),
        name = this["name"].asString(),
        alias = this["alias"].asString(),
        phone = this["phone"].asString(),
        avatar = this["avatar"].asString(),
        role = this["role"].asString(),
        roleId = this["roleId"].asLong(),
        uptAuth = this["uptAuth"].asBoolean(),
        master = this["master"].asBoolean(),
    )
}

private fun Map<String, Any?>.toBookLink(): BookLink {
    return BookLink(
        bsId = this["bsId"].asLong(),
        bookId = this["bookId"].asLong(),
        bookName = this["bookName"].asString(),
        booksetName = this["booksetName"].asString()
    )
}

/**
 * Keys here must match those read in toBookset, or a renamed field is lost when the payload is
 * read back.
 */
private fun Bookset.toMapValue(): Map<String, Any?> {
    return mapOf(
        "uid" to uid,
        "bsId" to bsId,
        "name" to name,
        "sname" to sname,
        "date" to date,
        "rule" to rule,
        "type" to type,
        "uptAuth" to uptAuth,
        "isAppr" to isAppr,
        "useCar" to useCar,
        "bookIds" to bookIds,
        "role" to role,
        "roleId" to roleId,
        "pwd" to pwd,
        "encLevel" to encLevel,
        "encoder" to encoder,
        "account" to account.toMapValue(),
        "corp" to corp.toMapValue(),
        "books" to books.map { it.toMapValue() },
        "members" to members,
        "memberList" to memberList.map { it.toMapValue() },
        "creator" to creator.toMapValue(),
    )
}

private fun BooksetAccount.toMapValue(): Map<String, Any?> {
    return mapOf(
        "taxNum" to taxNum,
        "taxPwd" to taxPwd,
        "address" to address,
        "name" to name,
        "phone" to phone,
        "pwd" to pwd,
    )
}

private fun BooksetCorp.toMapValue(): Map<String, Any?> {
    return mapOf(
        "code" to code,
        "legalPerson" to legalPerson,
        "legalPhone" to legalPhone,
        "person" to person,
        "phone" to phone,
        "address" to address,
        "email" to email,
        "number" to number,
    )
}

private fun BookLink.toMapValue(): Map<String, Any?> {
    return mapOf(
        "bsId" to bsId,
        "bookId" to bookId,
        "bookName" to bookName,
        "booksetName" to booksetName,
    )
}
