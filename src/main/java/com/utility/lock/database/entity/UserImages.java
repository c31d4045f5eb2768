package com.utility.lock.database.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

import com.utility.lock.MyApplication;
import com.utility.lock.database.DatabaseInterface;

import java.util.ArrayList;

/**
 * One row of imagesTable, with type stored in the imageType column.
 */
public class UserImages implements Parcelable {

    public int imagesId;
    public String imageName;
    public String type;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(imagesId);
        dest.writeString(imageName);
        dest.writeString(type);
    }

    public UserImages() {
        //required empty constructor
    }

    /**
     * Fields must be read in the same order writeToParcel writes them: imagesId, imageName, type.
     */
    public UserImages(Parcel in) {
        imagesId = in.readInt();
        imageName = in.readString();
        type = in.readString();
    }

    public static final Parcelable.Creator<UserImages> CREATOR = new Parcelable.Creator<UserImages>() {
        public UserImages createFromParcel(Parcel in) {
            return new UserImages(in);
        }
        public UserImages[] newArray(int size) {
            return new UserImages[size];
        }
    };

    /**
     * The map keys are the column names; type goes under imageType, not type.
     */
    public ContentValues getValues(){

        ContentValues values = new ContentValues();
        values.put("imagesId", imagesId);
        values.put("imageName", imageName);
        values.put("imageType",type);
        return values;
    }

    /**
     * Fails if imagesTable already exists, since the statement has no IF NOT EXISTS.
     */
    public static void onCreate(SQLiteDatabase db){

        String CREATE_IMAGES_TABLE = "CREATE TABLE imagesTable(_id INTEGER PRIMARY KEY," +
                                                            "imagesId INTEGER," +
                                                            "imageType TEXT," +
                                                            "imageName TEXT)";

        db.execSQL(CREATE_IMAGES_TABLE);
    }

    public static void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion){

        // Only an upgrade from version 1 creates the table, and with the current version 1 this
        // branch is never reached.
        switch(oldVersion){
            case 1:
                try{
                    onCreate(sqLiteDatabase );
                }catch(Throwable t){ t.printStackTrace(); }

            default:
                //nothing for default
        }
    }


    /**
     * Returns the new row id, or -1 if the insert fails.
     */
    public static final long add(UserImages userImage){

        MyApplication application = MyApplication.getApplication();
        DatabaseInterface di = new DatabaseInterface(application);
        SQLiteDatabase db = di.getWritableDatabase();

        return db.insert("imagesTable", null, userImage.getValues());

    }

    /**
     * Matches the imagesId column, so the argument must be the numeric id as text.
     */
    public static final boolean isExists(String imageId){

        boolean result = false;
        MyApplication application = MyApplication.getApplication();
        DatabaseInterface di = new DatabaseInterface(application);
        SQLiteDatabase db = di.getReadableDatabase();
        db.beginTransaction();

        // An SQLException returns false, and endTransaction still runs in finally.
        try{
            Cursor c = db.query("imagesTable", null, "imagesId=?", new String[]{imageId}, null, null, null);
            if(c.moveToFirst()){
                c.close();
                result = true;
            }else{
                c.close();
                result = false;
            }
            db.setTransactionSuccessful();
        }catch(SQLException sq){
            return result;
        }finally{
            db.endTransaction();
        }
        return result;
    }


    /**
     * Update if a row has this imagesId or this imageName, otherwise insert.
     */
    public static final void update(UserImages userImage){
        MyApplication application = MyApplication.getApplication();
        DatabaseInterface di = new DatabaseInterface(application);
        SQLiteDatabase db = di.getReadableDatabase();
        db.beginTransaction();
        try{
            // The lookup and the update match the same rows.
            String where = "imagesId=? or " +
                            "imageName=?";
            String[] whereArgs = new String[]{String.valueOf(userImage.imagesId) ,
                            userImage.imageName };
            Cursor c = db.query("imagesTable", null, where, whereArgs, null, null, null);
            if(c.moveToFirst()){
                c.close();
                db.update("imagesTable", userImage.getValues(), where, whereArgs);
            }else{
                c.close();
                // CONFLICT_IGNORE skips the row without an error when a constraint is hit.
                db.insertWithOnConflict("imagesTable", null, userImage.getValues(), SQLiteDatabase.CONFLICT_IGNORE);
            }
            db.setTransactionSuccessful();
        }catch(Throwable t){ t.printStackTrace(); }
        finally{
            db.endTransaction();
        }

    }

    /**
     * Matches the imagesId column, and returns null when no row matches.
     */
    public static UserImages get(String imageId){

        UserImages usr = null;
        MyApplication application = MyApplication.getApplication();
        DatabaseInterface di = new DatabaseInterface(application);
        SQLiteDatabase db = di.getReadableDatabase();
        Cursor c = db.query("imagesTable", null, "imagesId=?", new String[]{imageId}, null, null, null);
        if(c.moveToFirst()){
            usr = new UserImages();
            usr.imagesId = c.getInt(c.getColumnIndex("imagesId"));
            usr.imageName = c.getString(c.getColumnIndex("imageName"));
            usr.type = c.getString(c.getColumnIndex("imageType"));
        }
        c.close();
        return usr;
    }

    public static ArrayList<UserImages> getAll(){

        ArrayList<UserImages> usrImagesList = new ArrayList<UserImages>();
        MyApplication application = MyApplication.getApplication();
        DatabaseInterface di = new DatabaseInterface(application);
        SQLiteDatabase db = di.getReadableDatabase();

        // Reads every row in table order, and an empty table gives an empty list.
        Cursor c = db.query("imagesTable", null, null, null, null, null, null);
        if(c.moveToFirst()){
            do{
                UserImages usr = new UserImages();
                usrImagesList.add(usr);
                usr.imagesId = c.getInt(c.getColumnIndex("imagesId"));
                usr.imageName = c.getString(c.getColumnIndex("imageName"));
                usr.type = c.getString(c.getColumnIndex("imageType"));
            }while(c.moveToNext());
        }
        c.close();
        return usrImagesList;
    }

    /**
     * Deletes every row with this imageName, whatever its imagesId.
     */
    public static void deleteImage(String imageName){

        MyApplication application = MyApplication.getApplication();
        DatabaseInterface di = new DatabaseInterface(application);
        SQLiteDatabase db = di.getWritableDatabase();
        db.delete("imagesTable", "imageName=?", new String[]{imageName});
    }

}
