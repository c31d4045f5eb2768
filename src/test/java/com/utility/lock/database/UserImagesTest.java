/*
 * Exercises UserImages both as a database entity, through its static helpers, and as a Parcelable.
 * The first test adds, looks up, updates and deletes rows by id and by image name; the second
 * writes one row to a Parcel and reads it back through CREATOR.
 */
package com.utility.lock.database;

import android.os.Parcel;

import com.utility.lock.AppTest;
import com.utility.lock.database.entity.UserImages;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class UserImagesTest extends AppTest {

    @Test
    public void rowsAreAddedFoundUpdatedAndDeleted() {
        assertFalse(UserImages.isExists("9"));
        assertTrue(UserImages.add(image(9, "local_9.png")) > 0);
        assertTrue(UserImages.isExists("9"));

        UserImages.update(image(9, "local_9b.png"));
        // Id 10 is not stored yet, so the following get passes only if update also inserts a row
        // that is missing.
        UserImages.update(image(10, "local_10.png"));
        assertEquals("local", UserImages.get("10").type);
        UserImages.update(image(11, "local_10.png"));

        assertEquals("local_10.png", UserImages.get("11").imageName);

        assertEquals("local_9b.png", UserImages.get("9").imageName);
        // Only ids 9, 10 and 11 are written here, so a total of 10 rows also counts rows that were
        // stored before the test began.
        assertEquals(10, UserImages.getAll().size());

        // Row 9 is deleted by the name it was given in the update, not by its first name.
        UserImages.deleteImage("local_9b.png");
        assertNull(UserImages.get("9"));
        assertEquals(9, UserImages.getAll().size());
    }

    @Test
    public void aRowCrossesAParcelWhole() {
        Parcel parcel = Parcel.obtain();
        image(9, "local_9.png").writeToParcel(parcel, 0);
        // Rewinding to position 0 makes the read start at the first written field instead of at
        // the end of the data.
        parcel.setDataPosition(0);

        UserImages read = UserImages.CREATOR.createFromParcel(parcel);

        assertEquals(9, read.imagesId);
        assertEquals("local_9.png", read.imageName);
        assertEquals("local", read.type);
    }

    private static UserImages image(int id, String name) {
        UserImages image = new UserImages();
        image.imagesId = id;
        image.imageName = name;
        image.type = "local";
        return image;
    }
}
