/*
 * Creates and upgrades the app's SQLite database at schema version 3, using SQL scripts read from
 * assets/conf/. A new database runs the create script. An upgrade from version 1 runs both update
 * scripts in order, and an upgrade from version 2 runs only the second; either path clears the
 * stored "token" preference. Scripts are split into statements at lines that end with a semicolon.
 */
package com.renrabex.mpl.dao;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.util.Log;

import com.renrabex.mpl.RenraBexApplication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * 这个类负责创建和维护数据库
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    public static final String TAG = "DatabaseHelper";
    private Context context;

    @SuppressLint("NewApi")
    public DatabaseHelper(Context context) {
        super(context, "renrabex.db", null, 3);
        this.context = context;
        if (Build.VERSION.SDK_INT >= 11) {//开启WAL日志模式
            // Opening the database here makes onCreate or onUpgrade run while the helper is being
            // constructed, not at first use.
            SQLiteDatabase db = this.getReadableDatabase();
            db.enableWriteAheadLogging();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // If the asset cannot be read, the IOException is caught inside executeAssetsSQL. In that
        // case onCreate returns normally with whatever statements had already run.
        executeAssetsSQL(db, "renrabex_create.sql");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only old versions 1 and 2 are handled; any other oldVersion leaves the schema unchanged.
        if (oldVersion == 1) {//从版本1升级
            executeAssetsSQL(db, "renrabex_update_1.sql");
            executeAssetsSQL(db, "renrabex_update_2.sql");
            // The stored token is cleared after the scripts run.
            SharedPreferences.Editor edit = RenraBexApplication.sharedPreferences.edit();
            edit.putString("token", null);
            edit.commit();
        } else if (oldVersion == 2) {//从版本2升级
            executeAssetsSQL(db, "renrabex_update_2.sql");
            SharedPreferences.Editor edit = RenraBexApplication.sharedPreferences.edit();
            edit.putString("token", null);
            edit.commit();
        }
    }

    /**
     * 从assets文件目录下取sql文件并执行
     *
     * @param db
     * @param fileName
     */
    private void executeAssetsSQL(SQLiteDatabase db, String fileName) {
        BufferedReader in = null;
        try {
            in = new BufferedReader(new InputStreamReader(context.getAssets().open("conf/" + fileName)));
            Log.d(TAG, "路径:/conf/" + fileName);
            String line;
            String buffer = "";
            while ((line = in.readLine()) != null) {
                // Lines are concatenated with no separator, so a statement that spans several
                // lines needs whitespace at the line ends to keep its words apart.
                buffer += line;
                if (line.trim().endsWith(";")) {
                    // Every semicolon in the buffered text is removed before execution, including
                    // any inside string literals. Text after the last line that ends with ";" is
                    // never executed.
                    db.execSQL(buffer.replace(";", ""));
                    buffer = "";
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "读取配置文件出错", e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Log.e(TAG, "读取配置文件出错", e);
                }
            }
        }
    }
}
