package com.alvetec.rdcframework.model;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import app.scan.ItemDao;
import app.scan.SubmitQueueDao;
import app.scan.PageStore;

import android.content.Context;

/**
 * Remote Deposit Capture Database for History, Image References and hashes for further reference locally.
 */
public abstract class RDCDatabase extends RoomDatabase {
    public abstract ItemDao getDepositDao();

    public abstract SubmitQueueDao getDepositItemDao();

    public abstract PageStore getDepositImageDao();

    /**
     * volatile, so the double-checked lock in getInstance hands other threads a fully built
     * instance.
     */
    private static volatile RDCDatabase instance = null;    // Shared database instance.

    /**
     * Returns the Database instance.
     * @param context The Application context.
     * @return The Applications Database instance.
     */
    public static RDCDatabase getInstance( Context context ) {
        // Once the instance is built, callers skip the lock.
        if( instance == null ) {
            synchronized( RDCDatabase.class ) {
                if( instance == null ) {
                    // The application context is used so no activity is held. Every caller shares
                    // the one database file named "RDC".
                    instance = Room.databaseBuilder( context.getApplicationContext(), RDCDatabase.class, "RDC" )
                            .fallbackToDestructiveMigration()
                            .build();
                }
            }
        }

        return instance;
    }
}
