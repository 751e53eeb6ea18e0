package com.talvitra.communicate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Favorites and spoken history carried over from another install. A part left null is not part of
 * the transfer, and FavoritesStore.importTransfer leaves it untouched.
 */
final class TransferData {
    List<String> favorites;
    List<String> history;

    /**
     * Adds each transferred text that is not blank and has no case-insensitive match yet, as a new
     * unpinned favorite; existing favorites and their ranking are left as they are.
     */
    void merge(FavoritesModel model, long now) {
        if (favorites == null) return;
        for (String text : favorites)
            if (!FavoritesModel.clean(text).isEmpty() && model.find(text) == null)
                model.share(text, false, now);
    }

    /**
     * The device's own history stays first, newest first, and transferred texts follow in their
     * order, with blanks and case-insensitive duplicates dropped and at most 25 kept.
     */
    List<String> mergeHistory(List<String> current) {
        if (history == null) return current;
        List<String> merged = new ArrayList<>();
        Set<String> keys = new HashSet<>();
        List<String> all = new ArrayList<>(current);
        all.addAll(history);
        for (String item : all) {
            String text = FavoritesModel.clean(item);
            if (text.isEmpty() || !keys.add(FavoritesModel.match(text))) continue;
            merged.add(text);
            if (merged.size() == 25) break;
        }
        return merged;
    }
}
