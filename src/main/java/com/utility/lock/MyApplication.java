package com.utility.lock;

import android.app.Application;

import com.utility.lock.database.DatabaseInterface;
import com.utility.lock.database.entity.UserImages;

/**
 * Opens the database on start and holds the running instance for the database entities.
 */
public class MyApplication extends Application {

    /**
     * The built-in icons, in the order of UtilityLockService's colors, since a tapped cell's
     * position is stored as ICON_COLOR.
     */
    private static final String[] COLOR_IMAGES = {"red_button", "pink_button", "orange_button",
            "brown_button", "yellow_button", "grey_button", "blue_button", "green_button"};

    /**
     * Set in onCreate and null until then.
     */
    private static MyApplication application;

    public static MyApplication getApplication() {
        return application;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        application = this;
        // Opened before the colour rows below are looked up and added.
        DatabaseInterface.initiateDatabaseCreationIfNotExists(this);

        // The colour rows are put in once, so they come first in imagesTable.
        for (int i = 0; i < COLOR_IMAGES.length; i++) {
            // Ids run 1 to 8, one more than the colour's position. Rows already present are
            // skipped, so a second onCreate still leaves 8 rows.
            if (!UserImages.isExists(String.valueOf(i + 1))) {
                UserImages images = new UserImages();
                images.imagesId = i + 1;
                images.imageName = COLOR_IMAGES[i];
                // "drawable" marks the built-in rows; pictures picked later are stored as "local".
                images.type = "drawable";
                UserImages.add(images);
            }
        }
    }
}
