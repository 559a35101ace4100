/*
 * Reads both id tables by reflection in field-name order; ids must rise strictly, which also rules
 * out duplicates, and every drawable id lies below every layout id.
 */
package video.weibo

import app.resources.DrawableIds
import app.resources.LayoutIds
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class IdTablesTest {
    /**
     * getInt(null) reads each field as a static int.
     */
    private fun idsInNameOrder(table: Class<*>) = table.declaredFields.sortedBy { it.name }.map { it.getInt(null) }

    @Test
    fun `ids are unique, rise in name order, and every layout id is above every drawable id`() {
        val drawables = idsInNameOrder(DrawableIds::class.java)
        val layouts = idsInNameOrder(LayoutIds::class.java)
        for (ids in listOf(drawables, layouts)) {
            assertTrue(ids.zipWithNext().all { (a, b) -> a < b }, ids.toString())
        }
        assertTrue(drawables.last() < layouts.first())
    }
}
