/*
 * Stores, in a SQLite database named Contact at version 1, the package names whose switch is off,
 * one row each in the Killapps table. isPackageKilled is the lookup; addPackage and removePackage
 * call it first, so addPackage never inserts a second row for a package and a delete only runs
 * when a row exists. Each method opens the writable database itself.
 */
package com.talvovan.speed.internetspeedmeter.InternetController.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class KillAppHelper extends SQLiteOpenHelper {

    String createVerifiedSql = "create table verified(id VARCHAR(20),Name varchar(20));";
    String createKillAppsSql = "create table Killapps (Package Text)";


    private static final String[] columns = {"id", "Name", "Date"};
    public SQLiteDatabase database;

    public KillAppHelper(Context context) {
        super(context, "Contact", null, 1);

    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        try {
            // Both statements share one try, so if the first throws the second is skipped and the
            // error is ignored.
            db.execSQL("create table verified(id VARCHAR(20),sms VARCHAR(20),Name varchar(20));");
            db.execSQL(createKillAppsSql);
        }catch (Exception e) {

        }

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops all three tables, losing the stored packages, before recreating
        // them.
        db.execSQL("DROP TABLE IF EXISTS verified");
        db.execSQL("DROP TABLE IF EXISTS datecheck");
        db.execSQL("DROP TABLE IF EXISTS Killapps");
        this.onCreate(db);
    }


    public void openDatabase() {
        database = this.getWritableDatabase();

    }

    public boolean isPackageKilled(String packageName) {

            openDatabase();

            boolean killed = true;
            String selectQuery = "select * from Killapps where Package=?";
            Cursor cursor = database.rawQuery(selectQuery, new String[]{String.valueOf(packageName)});


            // Any matching row counts as killed; for example two rows for one package still give
            // true.
            if (cursor.getCount() > 0) {
                killed = true;
                cursor.close();
            } else {
                killed = false;
                cursor.close();
            }


        return killed;
    }


    public void addPackage(String packageName) {

        openDatabase();


        if(!isPackageKilled(packageName)) {

            ContentValues values = new ContentValues();

            values.put("Package", packageName);

            database.insert("Killapps", null,
                    values);

            // Closed only after an insert; the next call reopens it through getWritableDatabase.
            database.close();

        }

    }


    public void removePackage(String packageName) {


        openDatabase();


        if(isPackageKilled(packageName)) {

            database.delete("Killapps",
                    "Package=?",
                    new String[]{String.valueOf(packageName)});
            database.close();

        }



    }


}
