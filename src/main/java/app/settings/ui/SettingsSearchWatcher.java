/*
 * Filters the settings items as the search text changes. It keeps those whose description or
 * unchecked text contains the query, ignoring case, and hands the result list to the adapter
 * before redrawing it.
 */
package app.settings.ui;

import android.text.Editable;
import android.text.TextWatcher;

import com.solrorio.tuner.tv.settings.OnScreenSettingsActivity;

import java.util.ArrayList;

import options.ListItem;
import options.RadioButtonOption;

public final class SettingsSearchWatcher implements TextWatcher {

    public final OnScreenSettingsActivity activity;

    @Override
    public final void afterTextChanged(Editable editable) {
        // An empty query matches every item, since every string contains the empty string.
        String query = editable.toString().toLowerCase();
        OnScreenSettingsActivity activity = this.activity;

        ArrayList<ListItem> results = new ArrayList<>();
        int index = 0;
        while (true) {
            ArrayList all = activity.items;
            int size = all.size();
            if (index >= size) {
                OnScreenSettingsActivity.ChannelAdapter adapter = activity.adapter;
                // The adapter's list is replaced rather than filtered in place, so activity.items
                // keeps the full set for the next query.
                adapter.items = results;
                adapter.refreshItems();
                return;
            }

            Object item = all.get(index);
            // Every item must be a RadioButtonOption; any other item type throws
            // ClassCastException.
            RadioButtonOption option = (RadioButtonOption) item;

            String description = "";
            String unchecked = "";
            try {
                unchecked = option.uncheckedText;
                description = option.description;
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            String d = description.toLowerCase();
            boolean matchDesc = d.contains(query);
            // For example, the query bbc matches the unchecked text BBC One.
            String u = unchecked.toLowerCase();
            boolean matchUnchecked = u.contains(query);
            if (matchDesc || matchUnchecked) {
                results.add(option);
            }

            index++;

        }
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {}
    public SettingsSearchWatcher(OnScreenSettingsActivity activity) {
        this.activity = activity;
    }
}
