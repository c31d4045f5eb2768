package com.utility.lock.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.utility.lock.database.entity.UserImages;

/**
 * Opens the database named by DATABASE_NAME at schema version 1, and only UserImages supplies the
 * tables.
 */
public class DatabaseHandler extends SQLiteOpenHelper {

    public static String DATABASE_NAME = "utilityhomedb";

    private Context context;

    public DatabaseHandler(Context context){

        super(context , DATABASE_NAME , null , 1);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        UserImages.onCreate(db);

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Any upgrade failure is swallowed, so the open goes on with whatever schema is already
        // there.
        try{
            UserImages.onUpgrade(db, oldVersion, newVersion);
        }catch(Throwable t){}
    }
}
