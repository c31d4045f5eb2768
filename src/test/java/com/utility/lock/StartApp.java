package com.utility.lock;

import org.junit.Test;

/**
 * Starts the app in its host here, Robolectric, and prints what the screen shows. The README's
 * start command runs it; the normal test run leaves it out.
 */
public class StartApp extends AppTest {

    @Test
    public void start() throws Exception {
        ImageActivity activity = launch();
        System.out.println("Toolbar: " + activity.getSupportActionBar().getTitle());
        for (String cell : ImageActivityTest.cells(activity)) System.out.println("Cell: " + cell);
        System.out.println("Overlay added: " + (overlay() != null));
        // The alpha is masked off so the colour prints as six hex digits: 0xFFF44336 prints as
        // #F44336.
        System.out.println(String.format("Overlay colour: #%06X", overlayColor() & 0xFFFFFF));
    }
}
