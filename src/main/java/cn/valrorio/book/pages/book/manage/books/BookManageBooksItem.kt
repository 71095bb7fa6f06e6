/*
 * Draws one entry of a sorted book/bookset list as a full-width column: either a book row or a
 * bookset row, and then a divider under every entry except the last. The lazy list calls invoke
 * with the item scope, its index, the composer and a change mask, and reads the entry from items
 * by that index. The entry's type string picks the row. Highlighting comes from showBookset
 * together with currentBookId or currentBsId. Each row's click action is remembered per entry and
 * receives the shared MutableState holders, so clicks can update the selection and lists that
 * every row reads.
 */
package cn.valrorio.book.pages.book.manage.books

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnKt
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Applier
import androidx.compose.runtime.ComposablesKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.CompositionLocalMap
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Updater
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.ComposedModifierKt
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.node.ComposeUiNode

import cn.valrorio.book.pages.book.common.book_sort.BooksSortItem
import cn.valrorio.common.models.Book
import cn.valrorio.common.models.Bookset

import kotlin.Unit
import kotlin.jvm.functions.Function2
import kotlin.jvm.functions.Function4

/**
 * Works as the item-content lambda of a lazy list. Its fields are the colours, route state,
 * callbacks and shared state holders used by every row, and they are fixed for the lifetime of
 * this instance.
 */
@Suppress("UNCHECKED_CAST") internal class BookManageBooksItem(private val items:List<BooksSortItem>,private val cardBg:Long,private val dividerColor:Long,private val redColor:Long,private val titleColor:Long,private val secondaryTextColor:Long,private val routeState:BooksPageState,private val onNavigate:Function2<Any?,Any?,Unit>,private val onBack:()->Unit,private val showBookset:MutableState<Boolean>,private val currentBookId:MutableLongState,private val books:MutableState<List<Book>>,private val booksets:MutableState<List<Bookset>>,private val currentBsId:MutableLongState,private val sortedItems:MutableState<List<BooksSortItem>>):Any(),Function4<Any?,Any?,Any?,Any?,Unit>{
    override fun invoke(scopeArg:Any?,indexArg:Any?,composerArg:Any?,changedArg:Any?) {
        val lazyItemScope = scopeArg as LazyItemScope
        val index = indexArg as Int
        val composer = composerArg as Composer
        val changed = changedArg as Int
        var dirty = changed
        // When the caller has not already settled a parameter's status, the composer is asked: bit
        // 4 or 32 means that value changed, and bit 2 or 16 means it did not.
        if (changed and 6 == 0) {
            dirty = changed or (if (composer.changed(lazyItemScope)) 4 else 2)
        }
        if (changed and 48 == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // Masking with 147 and comparing with 146 tells whether there is any reason to run. For
        // example, a caller mask of 128 with unchanged scope and index gives dirty 146, so the
        // masked value equals 146 and the body may be skipped.
        if (composer.shouldExecute(dirty and 147 != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(2039820996,dirty,-1,"androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:214)")
            }
            val sortItem = items[index]
            composer.startReplaceGroup(30189796)
            // Full-width column node holding the row and its divider
            val modifier = Modifier.fillMaxWidth()
            val policy:MeasurePolicy = ColumnKt.columnMeasurePolicy(Arrangement.Top,Alignment.Start,composer,0)
            val compositeKeyHash = ComposablesKt.getCurrentCompositeKeyHashCode(composer,0).hashCode()
            val localMap:CompositionLocalMap = composer.currentCompositionLocalMap
            val materializedModifier = ComposedModifierKt.materializeModifier(composer,modifier)
            val constructor = ComposeUiNode.Constructor
            // The node is built through the UI applier, so any other applier is rejected before a
            // node is created.
            if (composer.applier !is Applier<*>) {
                ComposablesKt.invalidApplier()
            }
            composer.startReusableNode()
            // On first composition a new layout node is created; on recomposition the existing
            // node is reused and only the updater's values are reapplied.
            if (composer.inserting) {
                composer.createNode(constructor)
            } else {
                composer.useNode()
            }
            val updater = Updater<ComposeUiNode>(composer)
            updater.set(policy,ComposeUiNode.SetMeasurePolicy)
            updater.set(localMap,ComposeUiNode.SetResolvedCompositionLocals)
            updater.set(compositeKeyHash,ComposeUiNode.SetCompositeKeyHash)
            updater.reconcile(ComposeUiNode.ApplyOnDeactivatedNodeAssertion)
            updater.set(materializedModifier,ComposeUiNode.SetModifier)
            val type = sortItem.type
            // Any type other than "book" or "bookset" gets an empty group, so the column holds
            // only the optional divider.
            if (type == "book") {
                composer.startReplaceGroup(-41344189)
                val book = sortItem.book
                if (book == null) {
                    composer.startReplaceGroup(-1281669858)
                } else {
                    composer.startReplaceGroup(-1281669857)
                    // A book is highlighted only while the bookset view is off and its id matches
                    // the selected book id.
                    val isBookActive = !showBookset.value && book.bookId == currentBookId.longValue
                    // Click handler is remembered and rebuilt only when its keys change
                    val keysChanged = composer.changed(routeState) or composer.changed(onNavigate) or composer.changed(onBack) or composer.changedInstance(book)
                    var remembered = composer.rememberedValue()
                    // The mutable state holders are not keys here. The remembered action keeps the
                    // same holder objects, so it still sees their current values without being
                    // rebuilt.
                    if (keysChanged || remembered === Composer.Empty) {
                        remembered = BookRowClickAction(book,routeState,books,booksets,currentBookId,currentBsId,showBookset,onNavigate,onBack)
                        composer.updateRememberedValue(remembered)
                    }
                    val onClick = remembered as () -> Unit
                    BooksKt.`_access$BookRow_NghDbR4`(book,isBookActive,redColor,titleColor,secondaryTextColor,cardBg,onClick,composer,Book.`$stable` or 0x180)
                }
                composer.endReplaceGroup()
                composer.endReplaceGroup()
            } else if (type == "bookset") {
                composer.startReplaceGroup(-41322319)
                val bookset = sortItem.bookset
                // A null payload still opens and closes a group, so the group structure stays the
                // same whether or not a row is drawn.
                if (bookset == null) {
                    composer.startReplaceGroup(-1280991888)
                } else {
                    composer.startReplaceGroup(-1280991887)
                    // This mirrors the book case: a bookset is highlighted only while the bookset
                    // view is on and its id matches currentBsId.
                    val isBooksetActive = showBookset.value && bookset.bsId == currentBsId.longValue
                    val keysChanged = composer.changed(routeState) or composer.changed(onNavigate) or composer.changed(onBack) or composer.changedInstance(bookset)
                    var remembered = composer.rememberedValue()
                    if (keysChanged || remembered === Composer.Empty) {
                        remembered = BooksetRowClickAction(bookset,routeState,books,booksets,currentBookId,currentBsId,showBookset,onNavigate,onBack)
                        composer.updateRememberedValue(remembered)
                    }
                    val onClick = remembered as () -> Unit
                    BooksKt.`_access$BooksetRow_NghDbR4`(bookset,isBooksetActive,redColor,titleColor,secondaryTextColor,cardBg,onClick,composer,Bookset.`$stable` or 0x180)
                }
                composer.endReplaceGroup()
                composer.endReplaceGroup()
            } else {
                composer.startReplaceGroup(-1291954355)
                composer.endReplaceGroup()
            }
            // The divider test uses sortedItems, not items. For three entries lastIndex is 2, so
            // indexes 0 and 1 get a divider and index 2 does not.
            if (index < sortedItems.value.lastIndex) {
                composer.startReplaceGroup(-1280280375)
                BooksKt.`_access$BooksDivider_RFnl5yQ`(cardBg,dividerColor,composer,0)
            } else {
                composer.startReplaceGroup(-1291954355)
            }
            composer.endReplaceGroup()
            // The node must close after its child rows and the divider, and before the outer
            // replace group, or the start/end nesting breaks.
            composer.endNode()
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
