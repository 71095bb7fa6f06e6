package cn.valrorio.common.components

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SmoothPagedListDataSourceTest {
    private fun page(from: Int, count: Int, total: Int = 0, lastPage: Boolean = false) =
        SmoothPagedListPage(items = (from until from + count).map { "car $it" }, total = total, lastPage = lastPage)

    @Test
    fun skippedMiddlePagesStillLoadAfterALaterLastPageArrives() = runBlocking {
        val source = SmoothPagedListDataSource<String>(pageSize = 10)
        // The first page reports 40 cars; the later pages carry no total, as the server sends it
        // only once.
        source.initialize(page(0, 10, total = 40))
        // A fast scroll to the end loads page 4 before pages 2 and 3; it is the last page.
        source.loadPage(4) { page(30, 10, lastPage = true) }

        val requested = mutableListOf<Int>()
        val second = source.loadPage(2) { index -> requested += index; page(10, 10) }

        assertEquals(listOf(2), requested)
        assertEquals("car 10", second?.items?.first())
        assertTrue(source.isPageLoaded(2))
        assertEquals("car 19", source.itemAt(19))
    }
}
