/*
 * Checks that a RadioGroupGrid keeps a single choice even when its radio buttons sit in separate
 * TableRows. Before any click, getCheckedRadioButtonId gives -1; clicking the second button clears
 * the first and reports the second's id.
 */
package com.pelbeza.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.RadioButton;
import android.widget.TableRow;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RadioGroupGridTest {

    @Test
    public void keepsOneChoiceAcrossRows() {
        Context context = RuntimeEnvironment.getApplication();
        RadioGroupGrid grid = new RadioGroupGrid(context);
        RadioButton cash = new RadioButton(context);
        // Fixed ids, 11 and 22, so the checked id can be compared.
        cash.setId(11);
        RadioButton upi = new RadioButton(context);
        upi.setId(22);
        TableRow first = new TableRow(context);
        first.addView(cash);
        TableRow second = new TableRow(context);
        second.addView(upi);
        grid.addView(first);
        grid.addView(second);
        assertEquals(-1, grid.getCheckedRadioButtonId());

        cash.performClick();
        upi.performClick();

        assertFalse(cash.isChecked());
        assertTrue(upi.isChecked());
        assertEquals(22, grid.getCheckedRadioButtonId());
    }
}
