/*
 * Runs as a test that asks the package manager for the launcher activities of the app's own
 * package, launches each through TestHost and prints a text dump of it. show writes a header line,
 * then the texts under the controls view, then one line per adapter row. texts and collect walk a
 * view tree depth first, picking up visible, non-empty TextViews.
 */
package com.Beldaria.AllSongs;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The program's start (README): launches each launcher screen of the manifest as a tap on its icon
 * does, with TestHost doing Android's part, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        TestHost host = TestHost.start();
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launcher, 0)) {
            // asSubclass throws if the manifest entry is not an Activity; get() returns the
            // activity once TestHost.launch has run the work it started.
            Activity screen = host.launch(Class.forName(info.activityInfo.name).asSubclass(Activity.class)).get();
            System.out.println(show(screen));
        }
    }

    /** The screen's title, its controls' texts and its list's rows, the current one marked with >. */
    static String show(Activity screen) {
        StringBuilder out = new StringBuilder();
        out.append("== ").append(screen.getClass().getSimpleName()).append(": ").append(screen.getTitle()).append('\n');
        // When the screen has no music_controls view, findViewById gives null, and collect adds
        // nothing for null, so this line is empty.
        out.append("   ").append(texts(screen.findViewById(R.id.music_controls))).append('\n');
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        RecyclerView.Adapter adapter = list.getAdapter();
        // A list without an adapter prints no rows.
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            // Each row gets a freshly created and bound holder, separate from what the
            // RecyclerView laid out, so rows that are off screen are printed too.
            RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(row, i);
            // Rows are numbered from 1; a row whose item view is selected gets " > " in front
            // instead of spaces.
            out.append(row.itemView.isSelected() ? " > " : "   ").append(i + 1).append(". ")
                    .append(texts(row.itemView)).append('\n');
        }
        return out.toString();
    }

    private static String texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        // For example, the texts "Play" and "Song A" give "Play | Song A"; with no texts the
        // result is "".
        return String.join(" | ", texts);
    }

    private static void collect(View view, List<String> texts) {
        // The visibility test looks only at the TextView's own flag, so a visible TextView inside
        // a hidden ViewGroup is still collected; an empty or hidden TextView adds nothing.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
