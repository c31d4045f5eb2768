package com.utility.lock;

import android.graphics.Color;
import android.support.v7.app.ActionBar;
import android.widget.GridView;

import com.utility.lock.database.entity.UserImages;
import com.utility.lock.preferences.Preferences;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ImageActivityTest extends AppTest {

    @Test
    public void showsTheColoursThenMoreUnderChangeIcon() throws Exception {
        ImageActivity activity = launch();

        ActionBar actionBar = activity.getSupportActionBar();
        assertEquals("Change icon", actionBar.getTitle());
        assertTrue((actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertEquals(Arrays.asList("red_button drawable", "pink_button drawable", "orange_button drawable",
                "brown_button drawable", "yellow_button drawable", "grey_button drawable", "blue_button drawable",
                "green_button drawable", "purple_button more"), cells(activity));
    }

    @Test
    public void tappingTheBlueCellTintsTheOverlayBlue() throws Exception {
        GridView grid = (GridView) launch().findViewById(R.id.colorGrid);
        assertEquals(Color.parseColor("#F44336"), overlayColor());

        grid.performItemClick(null, 6, 0);

        assertEquals(6, Preferences.get(RuntimeEnvironment.getApplication(), Preferences.KEY_ICON_COLOR, 0));
        assertEquals("blue_button", Preferences.get(RuntimeEnvironment.getApplication(), Preferences.KEY_SAVE_DEFAULT_IMAGE, ""));
        assertEquals(Color.parseColor("#2196F3"), overlayColor());
    }

    static List<String> cells(ImageActivity activity) {
        GridView grid = (GridView) activity.findViewById(R.id.colorGrid);
        List<String> cells = new ArrayList<>();
        for (int i = 0; i < grid.getCount(); i++) {
            UserImages cell = (UserImages) grid.getItemAtPosition(i);
            cells.add(cell.imageName + " " + cell.type);
        }
        return cells;
    }
}
