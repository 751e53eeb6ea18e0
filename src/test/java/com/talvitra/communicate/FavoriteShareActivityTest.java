/*
 * Tests of the share activity. Each one builds an ACTION_SEND text/plain intent aimed at one of
 * two aliases and runs it through the Robolectric lifecycle. It then checks the saved favorites
 * through a new FavoritesStore, along with the status text and buttons. The helpers read a fixed
 * layout: the content's first child holds a group whose child 1 is the status and whose children 2
 * and 3 are the undo and close buttons. Buttons are pressed by holding a touch, because
 * DwellButton needs a dwell. The expected counts start from 15 starter favorites, 5 of them
 * pinned.
 */
package com.talvitra.communicate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The share screen, started as Android starts it through its two aliases. */
@RunWith(RobolectricTestRunner.class)
public class FavoriteShareActivityTest extends KeyboardHarness {
    private ActivityController<FavoriteShareActivity> controller;

    /**
     * The component name is the package plus the alias. A null text leaves out EXTRA_TEXT
     * altogether.
     */
    private FavoriteShareActivity share(String alias, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .setComponent(new ComponentName(context(), "com.talvitra.communicate." + alias));
        if (text != null) intent.putExtra(Intent.EXTRA_TEXT, text);
        // setup runs create, start and resume. The controller is kept for the page lookups and the
        // recreation test.
        controller = Robolectric.buildActivity(FavoriteShareActivity.class, intent).setup();
        idle(50);
        return controller.get();
    }

    private FavoritesStore store() { return new FavoritesStore(context()); }

    private ViewGroup page() {
        return (ViewGroup) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
    }

    private String status() {
        return ((TextView) ((ViewGroup) page().getChildAt(0)).getChildAt(1)).getText().toString();
    }

    private Button button(int index) {
        return (Button) ((ViewGroup) page().getChildAt(0)).getChildAt(index);
    }

    /**
     * The touch sits at (5, 5), inside the button, and 1600 ms is long enough for the button's
     * dwell to complete before the up.
     */
    private void dwellOn(View button) {
        touch(button, MotionEvent.ACTION_DOWN, 5, 5);
        idle(1600);
        touch(button, MotionEvent.ACTION_UP, 5, 5);
        idle(50);
    }

    @Test public void pinFavoriteSavesAndPinsTheSharedText() {
        share("PinFavorite", "Please open the window");
        FavoritesModel model = store().snapshot();
        FavoritesModel.Entry entry = model.find("please open the window");
        // A newly pinned entry goes to the front of the pins.
        assertEquals(entry.id, (long) model.pins.get(0));
        // 16 is the 15 starters plus the new entry, and 6 pinned is the 5 starter pins plus this
        // one.
        assertEquals("Pinned \u201cPlease open the window\u201d. Favorite 1 of 16; 6 pinned.", status());
    }

    @Test public void addFavoriteSavesUnpinnedAndUndoRestores() {
        // Surrounding spaces are trimmed for storage and the status. The lookup later uses
        // lowercase, so matching ignores case.
        share("AddFavorite", "  Tea with milk ");
        FavoritesModel model = store().snapshot();
        assertFalse(model.pinned(model.find("tea with milk").id));
        assertTrue(status().startsWith("Added \u201cTea with milk\u201d."));
        Button undo = button(2);
        assertTrue(undo.isEnabled());
        dwellOn(undo);
        // Undo takes the counts back to 15 favorites and 5 pinned, and then disables itself.
        assertEquals("Undone. 15 favorites, 5 pinned.", status());
        assertFalse(undo.isEnabled());
        assertEquals(null, store().snapshot().find("tea with milk"));
    }

    @Test public void undoIsRefusedOnceTheFavoritesChanged() {
        share("AddFavorite", "Tea");
        // A change made through another store after the share makes undo refuse and keep Tea.
        store().share("Coffee", false, 1);
        dwellOn(button(2));
        assertEquals("Favorites changed since this share. Nothing undone.", status());
        assertTrue(store().snapshot().find("tea") != null);
    }

    @Test public void closeFinishes() {
        FavoriteShareActivity activity = share("AddFavorite", "Tea");
        dwellOn(button(3));
        assertTrue(activity.isFinishing());
    }

    @Test public void blankTextSavesNothing() {
        share("AddFavorite", " \n ");
        assertEquals("No text was shared. Nothing saved.", status());
        assertFalse(button(2).isEnabled());
        // Blank text saves nothing, disables undo and leaves the 15 starters.
        assertEquals(15, store().snapshot().entries.size());
    }

    @Test public void rotationKeepsTheMessageAndDoesNotSaveTwice() {
        share("AddFavorite", "Tea");
        String shown = status();
        Bundle state = new Bundle();
        // Recreates the activity from saved state with the same intent. The status must be
        // restored, the count stay at 16 rather than 17, and undo stay enabled.
        controller.saveInstanceState(state).pause().stop().destroy();
        controller = Robolectric.buildActivity(FavoriteShareActivity.class,
                controller.getIntent()).setup(state);
        idle(50);
        assertEquals(shown, status());
        assertEquals(16, store().snapshot().entries.size());
        assertTrue(button(2).isEnabled());
    }
}
