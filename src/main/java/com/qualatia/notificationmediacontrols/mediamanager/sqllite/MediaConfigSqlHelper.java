/*
 * Stores per-app media metadata and a list of managed media apps in a local SQLite database, using
 * SQLiteOpenHelper. The schema is built from an asset script when the database is first created,
 * and onUpgrade adds columns step by step. Metadata rows are keyed by package name. Reads fill in
 * a missing media-button receiver class from the PackageManager, and writes go to the database
 * only when the stored row differs. The mediaApp table lists managed apps, and mediaAppDeleted
 * records packages removed in restorable mode so that a later restorable add can clear that
 * record. Public methods are synchronized on the helper, and most of them open and close the
 * database around their own work.
 */
package com.qualatia.notificationmediacontrols.mediamanager.sqllite;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.qualatia.notificationmediacontrols.mediamanager.CollectionMode;
import com.qualatia.notificationmediacontrols.mediamanager.MediaApp;
import com.qualatia.notificationmediacontrols.mediamanager.Metadata;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The framework calls onCreate or onUpgrade the first time a database is requested, after
 * comparing the version stored in the file with DB_VERSION.
 */
public class MediaConfigSqlHelper extends SQLiteOpenHelper {

    private static final String TAG = "MediaConfigSqlHelper";

    /**
     * Raising this makes the framework call onUpgrade with the stored version, so each bump needs
     * a matching step there that advances tmpVersion by one.
     */
    static final int DB_VERSION = 4;

    /**
     * Name of the database file in the app's database directory; changing it starts a fresh, empty
     * database built by onCreate.
     */
    static final String DB_NAME = "mediaConfig.s3db";


    /**
     * Used only by executeSQLScript to open the schema asset; the public methods take their own
     * Context for package lookups.
     */
    Context context;

    public MediaConfigSqlHelper(Context context) {
        // A null cursor factory means queries return the framework's default cursors.
        super(context, DB_NAME, null, DB_VERSION);
        Log.d(TAG, "MediaConfigSqlHelper  > " + DB_VERSION);
        this.context = context;
    }

    @Override
    public synchronized void onCreate(SQLiteDatabase database) {
        Log.d(TAG, "onCreate  > ");
        executeSQLScript(database, "create_media_config.sql");
    }

    @Override
    public synchronized void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG, "onUpgrade  > " + oldVersion + " : " +  newVersion);
        int tmpVersion = oldVersion;
        // Each step also requires newVersion to equal DB_VERSION (4), so no step runs if the
        // framework requests any other target version.
        if (tmpVersion == 1 && newVersion == DB_VERSION) {
            Log.d(TAG, "onUpgrade 001 > " + oldVersion + " : " +  newVersion);
            // Existing rows get 'LEGACY' here, which matters because getMetadata passes this
            // column straight to CollectionMode.valueOf.
            db.execSQL("ALTER TABLE mediaMetadata ADD COLUMN collectionMode varchar(256) DEFAULT 'LEGACY'");
            tmpVersion++;
        }
        if (tmpVersion == 2 && newVersion == DB_VERSION) {
            Log.d(TAG, "onUpgrade 002 > " + oldVersion + " : " +  newVersion);
            // No default is given, so rows from before this step read back a null broadcastClass;
            // getMetadata then looks the receiver up instead.
            db.execSQL("ALTER TABLE mediaMetadata ADD COLUMN broadcastClass varchar(256)");
            tmpVersion++;
        }

        if(tmpVersion == 3 && newVersion == DB_VERSION) {
            Log.d(TAG, "onUpgrade 003 > " + oldVersion + " : " +  newVersion);
            // getMetadata reads trackNum and trackDuration with getInt and getLong and maps SQL
            // NULL to null, so rows from before this step load with unknown values.
            db.execSQL("ALTER TABLE mediaMetadata ADD COLUMN year varchar(256)");
            db.execSQL("ALTER TABLE mediaMetadata ADD COLUMN trackNum intetger");
            db.execSQL("ALTER TABLE mediaMetadata ADD COLUMN trackDuration intetger");
            tmpVersion++;
        }
    }

    /**
     * Matches on packageName only; the same-named method for mediaApp is separate and reads
     * another table.
     */
    public synchronized boolean metaDataExists(String packageName) {
        SQLiteDatabase db = getReadableDatabase();

        Cursor cursor = db.query("mediaMetadata",
                new String[]{"id",
                        "packageName"}, "packageName=?",
                new String[]{String.valueOf(packageName)}, null, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        // Any number of matching rows counts as present, so duplicates still return true.
        return count > 0;
    }

    /**
     * Opens a readable database, delegates to the private overload, and closes the database in
     * finally; errors from closing are dropped so that they do not replace the returned result.
     */
    public synchronized Metadata getMetadata(Context context, String packageName) {
        SQLiteDatabase db = null;
        try {
            db = getReadableDatabase();
            return getMetadata(context, db, packageName);
        } finally {
            if(db != null) {
                try {
                    if (db.isOpen()) {
                        db.close();
                    }
                }catch (Throwable e) {
                    // no-op
                }
            }
        }
    }

    /**
     * Takes an already open database so that updateMetaData can compare against the stored row on
     * its own writable handle.
     */
    private Metadata getMetadata(Context context, SQLiteDatabase db, String packageName) {
        Metadata metadata = new Metadata();
        Cursor cursor = db.query("mediaMetadata",
                new String[]{"id",
                        "packageName",
                        "trackTitle",
                        "albumTitle",
                        "artist",
                        "image",
                        "collectionMode",
                        "broadcastClass",
                        "year",
                        "trackNum",
                        "trackDuration"
                }, "packageName=?",
                new String[]{String.valueOf(packageName)}, null, null, null, null);

        Log.d(TAG, "getMetadata  : " + cursor.getCount() + " : " + cursor.getColumnCount());
        // When no row exists, the result carries only the package name and the looked-up receiver
        // class, and resetDirtyFlag is not called on it.
        if (cursor.getCount() <= 0) {
            metadata.updatePackageName(packageName);
            metadata.updateBroadcastClass(getBroadcastClassForPackage(context, packageName));
        } else {
            // The cursor starts before the first row, so one moveToNext lands on it; if several
            // rows share the package, only the first is read.
            cursor.moveToNext();
            Log.d(TAG, "getMetadata " + cursor.getString(cursor.getColumnIndex("packageName")) + " : "
                    + cursor.getString(cursor.getColumnIndex("artist")) + ":"
                    + cursor.getString(cursor.getColumnIndex("albumTitle")) + ":"
                    + cursor.getString(cursor.getColumnIndex("trackTitle")));
            // Null here means the row predates the broadcastClass column or was never given one,
            // so the PackageManager lookup fills it instead.
            String broadcastClass = cursor.getString(cursor.getColumnIndex("broadcastClass"));
            if(broadcastClass == null) {
                metadata.updateBroadcastClass(getBroadcastClassForPackage(context, packageName));
            } else {
                metadata.updateBroadcastClass(cursor.getString(cursor.getColumnIndex("broadcastClass")));
            }
            String album = cursor.getString(cursor.getColumnIndex("albumTitle"));
            metadata.updatePackageName(cursor.getString(cursor.getColumnIndex("packageName")));
            metadata.updateTrackTitle(cursor.getString(cursor.getColumnIndex("trackTitle")));
            metadata.updateAlbumTitle(album);
            // The stored text is the enum name that updateMetaData writes with name(), so the two
            // must stay in step.
            metadata.updateCollectionMode(CollectionMode.valueOf(cursor.getString(cursor.getColumnIndex("collectionMode"))));
            metadata.updateArtist(cursor.getString(cursor.getColumnIndex("artist")));
            metadata.updateYear(cursor.getString(cursor.getColumnIndex("year")));
            // A null column stays null here and in the trackNum line below, so an unknown duration
            // or track number loads as unknown.
            metadata.updateTrackDuration(cursor.isNull(cursor.getColumnIndex("trackDuration")) ? null : cursor.getLong(cursor.getColumnIndex("trackDuration")));
            metadata.updateTrackNum(cursor.isNull(cursor.getColumnIndex("trackNum")) ? null : cursor.getInt(cursor.getColumnIndex("trackNum")));
            // The blob holds PNG bytes written by updateMetaData; a null or zero-length blob is
            // passed on as a null bitmap.
            byte[] bitmapdata = cursor.getBlob(cursor.getColumnIndex("image"));
            if (bitmapdata != null && bitmapdata.length > 0) {
                metadata.updateBitmap(context, album, BitmapFactory.decodeByteArray(bitmapdata, 0, bitmapdata.length));
            } else {
                metadata.updateBitmap(context, album, null);
            }
            // Marks freshly loaded values as unchanged, so only later edits set the dirty flag
            // again.
            metadata.resetDirtyFlag();
        }
        cursor.close();
        return metadata;
    }

    private String getBroadcastClassForPackage(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        // Lists every receiver for ACTION_MEDIA_BUTTON and returns the class name of the first one
        // declared by this package.
        List<ResolveInfo> broadcastReceivers = packageManager.queryBroadcastReceivers(new Intent(Intent.ACTION_MEDIA_BUTTON), 0);
        for(ResolveInfo resolveInfo : broadcastReceivers) {
            if(packageName.equals(resolveInfo.activityInfo.packageName)) {
                return resolveInfo.activityInfo.name;
            }
        }
        // This placeholder is stored like a real class name, so a row saved with it is not looked
        // up again on later reads.
        return "UNKNOWN";
    }


    /**
     * Returns true when a new row is inserted or an existing row differs from the given metadata
     * and is updated, and false when the stored row already matches.
     */
    public synchronized boolean updateMetaData(Context context, Metadata metadata) {
        SQLiteDatabase db = null;
        boolean updated = false;

        // Checked before the writable database is opened.
        boolean exists = metaDataExists(metadata.getPackageName());
        try {
            db = getWritableDatabase();
            ContentValues values = new ContentValues();
            if (metadata.getBitmap() == null) {
                values.put("image", (byte[]) null);
            } else {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // PNG is lossless, so the quality argument of 100 does not change the output.
                metadata.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, stream);
                values.put("image", stream.toByteArray());
            }
            values.put("packageName", metadata.getPackageName());
            values.put("trackTitle", metadata.getTrackTitle());
            values.put("albumTitle", metadata.getAlbumTitle());
            values.put("artist", metadata.getArtist());
            values.put("collectionMode", metadata.getCollectionMode().name());
            values.put("broadcastClass", metadata.getBroadCastClass());
            values.put("year", metadata.getYear());
            // A null Long or Integer here is stored as SQL NULL, which getMetadata reads back as
            // null.
            values.put("trackDuration", metadata.getTrackDuration());
            values.put("trackNum", metadata.getTrackNum());
            Log.d(TAG, "metadata "  + values.getAsString("packageName") + ":"
            + values.getAsString("artist") + ":"
            + values.getAsString("albumTitle") + ":"
            + values.getAsString("trackTitle"));
            if (exists) {
                // The stored row is reloaded and compared with Metadata.equals, so an unchanged
                // save causes no UPDATE.
                Metadata existingMetadata = getMetadata(context, db, metadata.getPackageName());
                if (!existingMetadata.equals(metadata)) {
                    db.update("mediaMetadata", values,
                            "packageName=?",
                            new String[]{String.valueOf(metadata.getPackageName())});
                    Log.d(TAG, "updateMetaData  - " + updated);
                    updated = true;
                }
            } else {
                // A missing row is always inserted, so the result is true even if the values are
                // otherwise empty.
                updated = true;
                db.insert("mediaMetadata", null, values);
            }
            Log.d(TAG, "metadata : "  + updated);
        } finally {
            try {
                if(db != null) {
                    try {
                        if (db.isOpen()) {
                            db.close();
                        }
                    }catch (Throwable e) {
                        Log.d(TAG, "metadata : " ,e);
                    }
                }
            }catch (Throwable e) {
                Log.d(TAG, "metadata : " ,e);
            }
        }
        return updated;
    }

    /**
     * Adds the package to mediaApp if it is not already listed; with restorable set, it first
     * clears any mediaAppDeleted record for the package.
     */
    public synchronized boolean addMediaApp(String packageName, boolean restorable) {
        boolean added = false;

        boolean exists = mediaAppExists(packageName);
        if (!exists) {
            if(restorable) {
                // Each helper opens and closes the database itself, so they all run one after
                // another before the insert below opens it again.
                added = addRemovedSupportedMediaApp(packageName);
            }
            SQLiteDatabase db = null;
            try {
                // The result is true whenever the package was absent, whatever the restore step
                // returned.
                added = true;
                db = getWritableDatabase();
                ContentValues values = new ContentValues();
                values.put("packageName", packageName);
                db.insert("mediaApp", null, values);

            } finally {
                try {
                    if(db != null) {
                        try {
                            if (db.isOpen()) {
                                db.close();
                            }
                        }catch (Throwable e) {}
                    }
                }catch (Throwable e) {
                    // no-op
                }
            }
        }

        return added;
    }

    /**
     * Removes the package from mediaApp if it is listed; with restorable set, it also records the
     * package in mediaAppDeleted so that supportedMediaAppRemoved reports it.
     */
    public synchronized boolean removeMediaApp(String packageName, boolean restorable) {
        boolean deleted = false;

        boolean exists = mediaAppExists(packageName);
        if (exists) {
            if(restorable) {
                deleted = removeSupportedMediaApp(packageName);
            }
            SQLiteDatabase db = null;
            try {
                // The result is true whenever the package was listed, whatever the recording step
                // returned.
                deleted = true;
                db = getWritableDatabase();
                db.delete("mediaApp",
                        "packageName = ?", new String[]{String.valueOf(packageName)});
            } finally {
                try {
                    if(db != null) {
                        try {
                            if (db.isOpen()) {
                                db.close();
                            }
                        }catch (Throwable e) {}
                    }
                }catch (Throwable e) {
                    // no-op
                }
            }
        }

        return deleted;
    }
    /**
     * Reports whether mediaApp has at least one row for the package; the cursor is closed before
     * the finally block closes the database.
     */
    public synchronized boolean mediaAppExists(String packageName) {
        SQLiteDatabase db = null;
        try {
            db = getReadableDatabase();
            Cursor cursor = db.query("mediaApp",
            new String[]{"id",
            "packageName"}, "packageName=?",
            new String[]{String.valueOf(packageName)}, null, null, null, null);
            int count = cursor.getCount();
            cursor.close();
            return count > 0;
        }finally {
            try {
                if(db != null) {
                    try {
                        if (db.isOpen()) {
                            db.close();
                        }
                    }catch (Throwable e) {}
                }
            }catch (Throwable e) {
                // no-op
            }
        }
    }


    /**
     * Reports whether the package has a record in mediaAppDeleted.
     */
    public synchronized boolean supportedMediaAppRemoved(String packageName) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = getReadableDatabase();
            cursor = db.query("mediaAppDeleted",
                    new String[]{"id",
                            "packageName"}, "packageName=?",
                    new String[]{String.valueOf(packageName)}, null, null, null, null);
            int count = cursor.getCount();
            cursor.close();
            return count > 0;
        }finally {
            try {
                // Closes the cursor here only when an exception skipped the close in the try
                // block; isClosed prevents a second close otherwise.
                if(cursor != null) {
                    try {
                        if (!cursor.isClosed()) {
                            cursor.close();
                        }
                    }catch (Throwable e) {}
                }
            }catch (Throwable e) {
                // no-op
            }
            try {
                if(db != null) {
                    try {
                        if (db.isOpen()) {
                            db.close();
                        }
                    }catch (Throwable e) {}
                }
            }catch (Throwable e) {
                // no-op
            }
        }
    }

    /**
     * Deletes the mediaAppDeleted record if there is one and returns true only in that case;
     * without a record the table is left alone.
     */
    private boolean addRemovedSupportedMediaApp(String packageName) {
        boolean restored = false;

        boolean exists = supportedMediaAppRemoved(packageName);
        if (exists) {
            SQLiteDatabase db = null;
            try {
                restored = true;
                db = getWritableDatabase();
                db.delete("mediaAppDeleted",
                        "packageName = ?", new String[]{String.valueOf(packageName)});
            } finally {
                try {
                    if(db != null) {
                        try {
                            if (db.isOpen()) {
                                db.close();
                            }
                        }catch (Throwable e) {}
                    }
                }catch (Throwable e) {
                    // no-op
                }
            }
        }
        return restored;
    }

    /**
     * Inserts one mediaAppDeleted record unless one already exists, so repeated removals leave a
     * single row; it returns true only when it inserted.
     */
    private boolean removeSupportedMediaApp(String packageName) {
        boolean deleted = false;

        boolean exists = supportedMediaAppRemoved(packageName);
        if (!exists) {
            SQLiteDatabase db = null;
            try {
                deleted = true;
                db = getWritableDatabase();
                ContentValues values = new ContentValues();
                values.put("packageName", packageName);
                db.insert("mediaAppDeleted", null, values);

            } finally {
                try {
                    if(db != null) {
                        try {
                            if (db.isOpen()) {
                                db.close();
                            }
                        }catch (Throwable e) {}
                    }
                }catch (Throwable e) {
                    // no-op
                }
            }
        }

        return deleted;
    }

    /**
     * Builds a MediaApp for each listed package, in the order the table returns them; packages
     * that can no longer be resolved are deleted from mediaApp and left out of the result.
     */
    public synchronized Collection<MediaApp> getAllMediaApps(Context context) {
        Collection<MediaApp> mediaApps = new ArrayList<>();
        String selectQuery = "SELECT  * FROM mediaApp";

        SQLiteDatabase db = null;
        try {
            // Opened writable because the loop may delete rows while it is still reading the
            // cursor.
            db = this.getWritableDatabase();
            Cursor cursor = db.rawQuery(selectQuery, null);

            if (cursor.moveToFirst()) {
                do {
                    String packageName = cursor.getString(cursor.getColumnIndex("packageName"));
                    try {
                        // Package lookups that throw NameNotFoundException go to the catch below;
                        // any other exception ends the loop and propagates after the finally block
                        // closes the database.
                        MediaApp mediaApp = createMediaApp(context, packageName);
                        mediaApps.add(mediaApp);
                    } catch (PackageManager.NameNotFoundException e) {
                        // the app is no longer installed, drop it from the list
                        db.delete("mediaApp",
                                "packageName = ?", new String[]{String.valueOf(packageName)});
                        e.printStackTrace();
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }finally {
            try {
                if(db != null) {
                    try {
                        if (db.isOpen()) {
                            db.close();
                        }
                    }catch (Throwable e) {}
                }
            }catch (Throwable e) {
                // no-op
            }
        }
        return mediaApps;
    }


    /**
     * Uses GET_SERVICES so the package info passed to MediaApp includes the app's declared
     * services.
     */
    private MediaApp createMediaApp(Context context, String packageName) throws PackageManager.NameNotFoundException {
        return new MediaApp(context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SERVICES));
    }

    /**
     * Reads the whole asset into memory, splits it on ';' and runs each statement with execSQL.
     */
    private void executeSQLScript(SQLiteDatabase database, String scriptAssetName) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte buf[] = new byte[1024];
        int len;
        AssetManager assetManager = context.getAssets();
        InputStream inputStream;

        try {
            inputStream = assetManager.open(scriptAssetName);
            // read returns -1 at end of stream and otherwise the number of bytes read into buf, so
            // only that many bytes are copied.
            while ((len = inputStream.read(buf)) != -1) {
                outputStream.write(buf, 0, len);
            }

            outputStream.close();
            inputStream.close();

            // run each ';'-separated statement of the script
            String[] createScript = outputStream.toString().split(";");
            for (int i = 0; i < createScript.length; i++) {
                // For example, "CREATE A; CREATE B;" splits into "CREATE A", " CREATE B" and "".
                // The blank last piece is skipped, and the other two run as "CREATE A;" and
                // "CREATE B;".
                String sqlStatement = createScript[i].trim();
                if (sqlStatement.length() > 0) {
                    database.execSQL(sqlStatement + ";");
                }
            }
        } catch (IOException e) {
        } catch (SQLException e) {
        }
    }
}
