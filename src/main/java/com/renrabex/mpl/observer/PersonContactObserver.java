/*
 * Reloads the personal contact list when observed content changes, then signals the handler passed
 * to the constructor. The constructor takes the service's application object and creates a
 * ContactDao. onChange does nothing while SyncContactActivity.synDownIsRunning is set. Otherwise
 * it starts a thread that queries through the shared RenraBexApplication.databaseHelper, stores
 * the result on the application and then sends a message to the handler.
 */
package com.renrabex.mpl.observer;

import android.app.Service;
import android.database.ContentObserver;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.util.Log;

import com.renrabex.mpl.RenraBexApplication;
import com.renrabex.mpl.SyncContactActivity;
import com.renrabex.mpl.dao.ContactDao;

public class PersonContactObserver extends ContentObserver
{
    private static final String TAG = "PersonContactObserver";
    
    private Handler handler;
    
    private Service service;
    private RenraBexApplication renraBexApplication;
    private ContactDao contactDao;

    public PersonContactObserver(Service service,Handler handler)
    {
        super(handler);
        this.service = service;
        this.handler = handler;
        renraBexApplication = (RenraBexApplication) service.getApplication();
        contactDao = new ContactDao();
    }

    @Override
    public void onChange(boolean selfChange)
    {
        // Changes that arrive during a download sync are dropped, not queued, so they trigger
        // neither a reload nor a handler message.
        if (SyncContactActivity.synDownIsRunning)
        {       
            return;
        }
        new Thread(new Runnable()
        {
            public void run()
            {         
                SQLiteDatabase sqLiteDatabase = RenraBexApplication.databaseHelper.getReadableDatabase();
                try
                {
                    renraBexApplication.setPersonContactList(contactDao.queryPersonContact(sqLiteDatabase,service));
                }
                catch (Exception e)
                {
                    Log.e(TAG, "整理个人通讯录出错", e);
                }
                // This runs even when the query throws, so the handler gets what-code 1 on every
                // handled change; after a failure the application keeps its earlier list.
                handler.obtainMessage(1, null).sendToTarget();      
            }
        }).start();
    }
}
