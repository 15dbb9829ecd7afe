/*
 * Checks that this module's data-binding mapper knows only binding id 0, named "_all", and no
 * layout tag. It returns no binder for layout id 1, from a single view or an array of views, and
 * depends on the base adapters' mapper alone.
 */
package com.valdetra.datacapture.barcode

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DataBinderMapperImplTest {

    @Test
    fun lookupsKnowOnlyTheAllIdAndTheBaseAdapters() {
        val mapper = DataBinderMapperImpl()
        assertEquals("_all", mapper.convertBrIdToString(0))
        assertNull(mapper.convertBrIdToString(1))
        assertEquals(0, mapper.getLayoutId(null))
        assertEquals(0, mapper.getLayoutId("layout/unknown_0"))
        // A real View needs a Context, which the Robolectric application provides.
        val view = View(RuntimeEnvironment.getApplication())
        assertNull(mapper.getDataBinder(null, view, 1))
        assertNull(mapper.getDataBinder(null, emptyArray(), 1))
        assertEquals(listOf(androidx.databinding.library.baseAdapters.DataBinderMapperImpl::class.java),
            mapper.collectDependencies().map { it.javaClass })
    }
}
