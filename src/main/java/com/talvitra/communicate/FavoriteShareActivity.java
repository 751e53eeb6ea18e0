/*
 * Receives plain text shared from another app, saves it as a favorite through FavoritesStore, and
 * shows the outcome with an undo button and a close button. Only the first creation performs the
 * save, then records an encoding of the resulting state as a token. A recreated activity restores
 * the token and message from the saved bundle instead, so the share is never repeated. Undo goes
 * through only while the stored state still equals that token, so a change made elsewhere in the
 * meantime blocks it.
 */
package com.talvitra.communicate;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class FavoriteShareActivity extends Activity {
    private FavoritesStore store;
    /**
     * Encoded favorites state right after this share; stays empty when nothing was saved, which
     * keeps undo disabled.
     */
    private String token = "";
    private String feedback = "";
    private DwellButton undo;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        store = new FavoritesStore(this);
        if (state != null) {
            token = state.getString("token", ""); feedback = state.getString("feedback", "");
        } else {
            Intent incoming = getIntent();
            // Launching through a component whose class name ends in PinFavorite pins a newly
            // added entry at the front of the pinned list.
            boolean pin = incoming.getComponent() != null
                    && incoming.getComponent().getClassName().endsWith("PinFavorite");
            CharSequence value = "android.intent.action.SEND".equals(incoming.getAction())
                    && "text/plain".equals(incoming.getType())
                    ? incoming.getCharSequenceExtra(android.content.Intent.EXTRA_TEXT) : null;
            // Text made only of whitespace, including byte order marks, counts as nothing shared.
            if (value == null || FavoritesModel.clean(value.toString()).isEmpty()) {
                feedback = "No text was shared. Nothing saved.";
            } else {
                try {
                    FavoritesModel.Result result = store.share(value.toString(), pin, System.currentTimeMillis());
                    feedback = result.status;
                    // Remembers the saved state so undo only applies if nothing changed since
                    token = FavoritesStore.encode(store.snapshot());
                } catch (RuntimeException e) { feedback = "Could not save this favorite."; }
            }
        }
        DejStyle.window(this);
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(DejStyle.BACKGROUND);
        LinearLayout page = new LinearLayout(this); page.setOrientation(LinearLayout.VERTICAL);
        // 20 density-independent pixels converted to physical pixels, e.g. 60 at density 3.
        int pad = (int)(getResources().getDisplayMetrics().density * 20); page.setPadding(pad,pad,pad,pad);
        scroll.addView(page); setContentView(scroll);
        scroll.setOnApplyWindowInsetsListener((v, i) -> {
            v.setPadding(0,i.getSystemWindowInsetTop(),0,i.getSystemWindowInsetBottom()); return i; });
        TextView title = new TextView(this); title.setText(R.string.favorites_title);
        title.setTextSize(22); title.setTextColor(0xfff2c94c); title.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        page.addView(title);
        TextView status = new TextView(this); status.setText(feedback); status.setTextSize(18);
        status.setTextColor(0xfff4f7fa); status.setPadding(0,pad,0,pad); page.addView(status);
        undo = new DwellButton(this); undo.setText(R.string.undo);
        undo.setEnabled(!token.isEmpty() && store.canUndo() && token.equals(FavoritesStore.encode(store.snapshot())));
        // The button is disabled after any press, whether the undo succeeded or the state had
        // changed.
        undo.setOnClickListener(v -> {
            if (token.equals(FavoritesStore.encode(store.snapshot())) && store.undo())
                status.setText(getString(R.string.favorite_undone, store.snapshot().summary()));
            else status.setText(R.string.favorite_changed); undo.setEnabled(false);
        });
        page.addView(undo);
        DwellButton close = new DwellButton(this); close.setText(R.string.close);
        close.setOnClickListener(v -> finish()); page.addView(close);
    }

    @Override protected void onSaveInstanceState(Bundle state) {
        state.putString("token", token); state.putString("feedback", feedback);
        super.onSaveInstanceState(state);
    }
}
