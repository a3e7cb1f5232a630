/*
 * Checks under Robolectric that LibUtils builds a holder through its constructor that takes a
 * View, and reads the ItemView layout id from either a holder instance or its class. A second test
 * expects each call to throw in three cases: a class with no such constructor, a class whose
 * ItemView keeps the default of -1, and an object whose class has no ItemView at all.
 */
package com.jb.smartkit.smartdatabase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.view.View;

import com.jb.smartkit.smartdatabase.annotations.ItemView;
import com.jb.smartkit.smartdatabase.utils.LibUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LibUtilsTest {

    @ItemView(7)
    static class Holder {
        final View view;

        /**
         * The constructor is private, yet the first test expects createInstanceOf to build the
         * holder through it.
         */
        private Holder(View view) {
            this.view = view;
        }
    }

    @ItemView
    static class Unassigned {
    }

    @Test
    public void aHolderIsBuiltFromItsViewAndNamesItsLayout() {
        View view = new View(RuntimeEnvironment.getApplication());
        // createInstanceOf hands the view to the matching constructor, and assertSame shows the
        // holder stores that same object.
        Holder holder = LibUtils.createInstanceOf(Holder.class, view);
        assertSame(view, holder.view);
        assertEquals(7, LibUtils.getLayoutRes(holder).value());
        assertEquals(7, LibUtils.getLayoutRes(Holder.class).value());
    }

    @Test
    public void missingConstructorOrLayoutThrows() {
        View view = new View(RuntimeEnvironment.getApplication());
        // Unassigned has only its implicit no-argument constructor, so no constructor takes a
        // View.
        assertThrows(RuntimeException.class, () -> LibUtils.createInstanceOf(Unassigned.class, view));
        assertThrows(RuntimeException.class, () -> LibUtils.getLayoutRes(Unassigned.class));
        assertThrows(RuntimeException.class, () -> LibUtils.getLayoutRes(view));
    }
}
