package com.talvitra.communicate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.InputType;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommunicateImeTest extends KeyboardHarness {
    @Test public void dwellOnALetterTypesItIntoTheField() {
        welcomeSeen();
        start(InputType.TYPE_CLASS_TEXT);
        assertTrue(ime.board.isShown());
        assertEquals(View.VISIBLE, ime.board.getVisibility());
        dwell("Q");
        assertEquals("Q", text());
    }
}
