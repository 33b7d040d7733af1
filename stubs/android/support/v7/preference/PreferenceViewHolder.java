/*
 * Stand-in for the Android support library's PreferenceViewHolder, which no registry serves:
 * finds views in a preference's bound view.
 */
package android.support.v7.preference;

import android.view.View;

public class PreferenceViewHolder {
    private final View view;

    public PreferenceViewHolder(View view) {
        this.view = view;
    }

    public View findViewById(int id) {
        return view.findViewById(id);
    }
}
