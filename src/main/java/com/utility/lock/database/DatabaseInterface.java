package com.utility.lock.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class DatabaseInterface {

    /**
     * One handler is shared by all instances, so every caller works on the same open database.
     */
    private static DatabaseHandler databaseHandler = null;

    private Context context = null;

    /**
     * Repeated calls keep the first handler, and a later context is ignored.
     */
    public static void initiateDatabaseCreationIfNotExists(Context context){

        if(databaseHandler == null)
            databaseHandler = new DatabaseHandler(context);
    }

    public SQLiteDatabase getWritableDatabase(){
        return databaseHandler.getWritableDatabase();
    }

    public SQLiteDatabase getReadableDatabase(){
        return databaseHandler.getReadableDatabase();
    }

    /**
     * Uses the context of this instance; replacing the static handler changes it for every other
     * instance.
     */
    public void forceReloadDatabaseHandler(){

        databaseHandler = new DatabaseHandler(context);
    }

    public DatabaseInterface(Context context){
        this.context = context;
        if(databaseHandler == null)
            databaseHandler = new DatabaseHandler(context);
    }
}
