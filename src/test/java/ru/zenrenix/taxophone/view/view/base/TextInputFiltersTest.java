/*
 * Robolectric tests that put a single input filter on a real EditText and check the text left
 * after setText or append, so each filter is checked as the widget applies it.
 */
package ru.zenrenix.taxophone.view.view.base;

import static org.junit.Assert.assertEquals;

import android.text.InputFilter;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TextInputFiltersTest {

    /**
     * Replaces any filters the EditText had, so only the given filter acts on each change.
     */
    private EditText editWith(InputFilter filter) {
        EditText edit = new EditText(RuntimeEnvironment.getApplication());
        edit.setFilters(new InputFilter[]{filter});
        return edit;
    }

    @Test
    public void basicFilterDropsOnlyDisallowedCharacters() {
        EditText edit = editWith(new BasicTextInputFilter());
        edit.setText("ab#c, 12!");
        assertEquals("abc, 12!", edit.getText().toString());
    }

    @Test
    public void digitsFilterRejectsAWholeInsertionWithALetter() {
        EditText edit = editWith(new DigitsAndSeparatorsFilter());
        edit.setText("+7 900");
        // The plus sign gets the whole "+7 900" insertion rejected, digits included, which leaves
        // the field empty.
        assertEquals("", edit.getText().toString());
        edit.setText("900-12 34");
        assertEquals("900-12 34", edit.getText().toString());
        // "5a" is refused as one insertion, so the digit 5 is lost along with the letter.
        edit.getText().append("5a");
        assertEquals("900-12 34", edit.getText().toString());
    }
}
