/*
 * Builds a real RecyclerView inside a Robolectric activity, fills it through
 * NavigationDrawerAdapter with two NavDrawerItem rows, and checks what the first bound row shows
 * and that delete shrinks the displayed list. Rows are read only after the list has laid them out,
 * so each wait on the child count comes before the row content that depends on it.
 */
package com.utility.lock.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import com.utility.lock.AppTest;
import com.utility.lock.R;
import com.utility.lock.model.NavDrawerItem;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;

public class NavigationDrawerAdapterTest extends AppTest {

    @Test
    public void showsEachItemsTitleAndIconAndDeletesARow() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        // Without a layout manager the RecyclerView lays out no children, so the child count would
        // stay at zero and the wait would never succeed.
        list.setLayoutManager(new LinearLayoutManager(activity));
        NavigationDrawerAdapter adapter = new NavigationDrawerAdapter(activity, new ArrayList<>(Arrays.asList(
                new NavDrawerItem(false, "Change icon", R.drawable.blue_button),
                new NavDrawerItem(true, "Lock", R.drawable.red_button))));
        list.setAdapter(adapter);
        activity.setContentView(list);
        waitFor(() -> list.getChildCount() == 2);

        assertEquals("Change icon", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());
        BitmapDrawable icon = (BitmapDrawable) ((ImageView) list.getChildAt(0).findViewById(R.id.image)).getDrawable();
        // Reads one pixel of the bitmap behind the first row's icon and compares it with a fixed
        // color.
        assertEquals(Color.parseColor("#2196F3"), icon.getBitmap().getPixel(24, 24));

        adapter.delete(0);

        waitFor(() -> list.getChildCount() == 1);
        assertEquals("Lock", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());
    }
}
