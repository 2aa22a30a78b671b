/*
 * Renders one screen headlessly under Robolectric with native graphics and reports it: the text
 * goes to standard output and the pixels to a PNG, so a screen can be inspected without a device.
 */
package com.teldeto.deutschrap;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start: opens the screen named by -Dscreen (Audio374911, Audio374970 or Audio375048) with the Host, lets it
 * settle, prints its title, its rows and the music controls' text, and writes target/SCREEN.png of its window.
 * mvn -q test -Dtest=AppRunner -Dscreen=Audio374970
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRunner {

    @Test
    public void run() throws Exception {
        // Audio374970 is used when -Dscreen is not given.
        String screen = System.getProperty("screen", "Audio374970");
        Host.install();
        // The class is looked up in this test's package, so -Dscreen=Audio374911 loads
        // com.teldeto.deutschrap.Audio374911; the cast requires it to be an AppCompatActivity.
        AppCompatActivity activity = (AppCompatActivity) Robolectric.buildActivity(
                Class.forName(getClass().getPackage().getName() + "." + screen).asSubclass(Activity.class)).setup().get();
        Host.settle();

        ActionBar actionBar = activity.getSupportActionBar();
        System.out.println("Title: " + (actionBar != null ? actionBar.getTitle() : activity.getTitle()));
        // Each screen must have an R.id.recycler list, or list.getAdapter() below has no list to
        // call on.
        RecyclerView list = activity.findViewById(R.id.recycler);
        @SuppressWarnings("unchecked")
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        // Rows are created and bound here rather than read from the list's children, so every
        // track is printed, including those a layout would leave off screen. A null adapter prints
        // no rows.
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            System.out.println("Row " + (i + 1) + ": " + text(holder.itemView, R.id.title));
        }
        View window = activity.getWindow().getDecorView();
        // text returns an empty string for a view the screen lacks, so missing controls print
        // blank.
        System.out.println("Music controls: " + text(window, R.id.track_title) + " " + text(window, R.id.time_current)
                + " / " + text(window, R.id.time_total));

        DisplayMetrics display = activity.getResources().getDisplayMetrics();
        // The window is measured and laid out at the display size first; without this the views
        // have no size and the drawing is empty.
        window.measure(View.MeasureSpec.makeMeasureSpec(display.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(display.heightPixels, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, display.widthPixels, display.heightPixels);
        Bitmap bitmap = Bitmap.createBitmap(display.widthPixels, display.heightPixels, Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The stream is closed by try-with-resources; PNG is lossless, so the quality value of 100
        // is ignored.
        try (OutputStream out = new FileOutputStream("target/" + screen + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window: target/" + screen + ".png");
    }

    private static String text(View root, int id) {
        TextView view = root.findViewById(id);
        return view != null ? view.getText().toString() : "";
    }
}
