/*
 * Stores EPG program schedules and a movie and series title index in a local SQLite database, and
 * answers lookups against them. EPG data arrives in two steps: insertEPG_update_Data fills a
 * staging table with each channel's programs, then insertEPG_update_ProLogoURL stores
 * title-to-logo pairs and rebuilds the live EPG table by joining the two on program title, so it
 * must run after the program data. Movies and series are written to an update table and then
 * copied into the live table in one call. Readers query only the live tables and return empty
 * results when a table is absent. Program times are compared through SQLite datetime() against
 * 'now'.
 */
package org.tellarel.x.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import org.tellarel.x.enums.DBKey;
import org.tellarel.x.model.ChannelModel;
import org.tellarel.x.model.EPGModel;
import org.tellarel.x.model.MediaModel;
import org.tellarel.x.model.MovieItemModel;
import org.tellarel.x.model.ProgramModel;
import org.tellarel.x.model.PrologoModel;

public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * onUpgrade drops and recreates every table, so raising this version discards all stored data.
     */
    private final static int DB_version = 1;

    public DatabaseHelper(Context context) {
        super(context, "BoxX.db", null, DB_version);
    }

    /**
     * tbl_epg is the live table that readers query, tbl_epg_data stages incoming programs, and
     * tbl_epg_logo maps program titles to logo URLs.
     */
    private static  final String TABLE_EPG = "tbl_epg";
    private static final String TABLE_EPG_DATA = "tbl_epg_data";
    private static final String TABLE_EPG_LOGO = "tbl_epg_logo";
    private static  final String ID = "ID";
    private static  final String Tvg_ID = "Tvg_ID";
    private static  final String ProTitle = "ProTitle";
    private static  final String ProDesc = "ProDesc";
    private static  final String ProStart = "ProStart";
    private static  final String ProEnd = "ProEnd";
    private static  final String ProLogoUrl = "ProLogoUrl";
    /**
     * This has the same columns as the staging table, but insertEPG_update_Data never fills
     * ProLogoUrl in staging; only the join in updateEPGData fills it in this table.
     */
    private static final String CREATE_TABLE_EPG = "CREATE TABLE " + TABLE_EPG + "(" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            Tvg_ID + " TEXT, " + ProTitle + " TEXT, " + ProDesc + " TEXT, " + ProStart + " TEXT, " + ProEnd + " TEXT, " + ProLogoUrl + " TEXT)";

    private static final String CREATE_TABLE_EPG_DATA = "CREATE TABLE " + TABLE_EPG_DATA + "(" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            Tvg_ID + " TEXT, " + ProTitle + " TEXT, " + ProDesc + " TEXT, " + ProStart + " TEXT, " + ProEnd + " TEXT, " + ProLogoUrl + " TEXT)";
    private static final String CREATE_TABLE_EPG_LOGO = "CREATE TABLE " + TABLE_EPG_LOGO + "(" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            ProTitle + " TEXT, " +  ProLogoUrl + " TEXT)";

    //create media_db table
    private static final String TABLE_MOVIES_SERIES = "tbl_movies_series";
    private static final  String TABLE_MOVIES_SERIES_UPDATE ="tbl_movies_series_update";
    private static  final String Media_ID = "Media_ID";
    private static  final String Media_Title = "Media_Title";
    private static  final String Media_Type = "Media_Type";

    /**
     * The live and update media tables must keep identical column order, because updateTableWith
     * copies rows by position with SELECT * and carries the ID values across.
     */
    private static final String CREATE_TABLE_MOVIES_SERIES = "CREATE TABLE " + TABLE_MOVIES_SERIES + "(" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            Media_ID + " TEXT, " + Media_Title + " TEXT, " + Media_Type + " TEXT)";
    private static final String CREATE_TABLE_MOVIES_SERIES_UPDATE = "CREATE TABLE " + TABLE_MOVIES_SERIES_UPDATE + "(" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            Media_ID + " TEXT, " + Media_Title + " TEXT, " + Media_Type + " TEXT)";

    /**
     * Runs only when the database file is first created, and creates all five tables.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_EPG);
        db.execSQL(CREATE_TABLE_EPG_DATA);
        db.execSQL(CREATE_TABLE_EPG_LOGO);
        db.execSQL(CREATE_TABLE_MOVIES_SERIES);
        db.execSQL(CREATE_TABLE_MOVIES_SERIES_UPDATE);
    }

    /**
     * No data is migrated; every table is dropped and recreated empty.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS "+TABLE_EPG);
        db.execSQL("DROP TABLE IF EXISTS "+TABLE_EPG_DATA);
        db.execSQL("DROP TABLE IF EXISTS "+TABLE_EPG_LOGO);
        db.execSQL("DROP TABLE IF EXISTS "+TABLE_MOVIES_SERIES);
        db.execSQL("DROP TABLE IF EXISTS "+TABLE_MOVIES_SERIES_UPDATE);

        onCreate(db);
    }

    /**
     * Looks the name up in sqlite_master; writers use it to decide between clearing and creating a
     * table, and readers use it to return empty results instead of failing on a missing table.
     */
    private boolean isTableExists(String tableName) {

        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?", new String[]{tableName});
        boolean exists = cursor.getCount() > 0;
        cursor.close();
        return exists;
    }

    /**
     * Returns every program of the channel that has not yet ended, including the one airing now,
     * in start-time order; an end time that datetime() cannot parse gives NULL, so that row is
     * left out.
     */
    public ArrayList<ProgramModel> getEPGDataWith(String tvgID) {

        ArrayList<ProgramModel> program_arrayList = new ArrayList<>();

        if(!isTableExists(TABLE_EPG)) return program_arrayList;

        SQLiteDatabase db = getReadableDatabase();
        String selection = Tvg_ID +" =? AND datetime("+ProEnd + ") > datetime('now')";
        String[] selectionArgs = {tvgID};
        // Sorting through datetime() orders rows by time rather than by raw text.
        String sortOrder = "datetime(" + ProStart +")";

        Cursor cursor = db.query(TABLE_EPG, null, selection, selectionArgs, null, null, sortOrder);
        if (cursor.moveToFirst()) {
            do {
                ProgramModel epg_pro = new ProgramModel();
                String proTitle = cursor.getString(cursor.getColumnIndex(ProTitle));
                String proDesc = cursor.getString(cursor.getColumnIndex(ProDesc));
                String proLogoURL = cursor.getString(cursor.getColumnIndex(ProLogoUrl));
                String pro_start = cursor.getString(cursor.getColumnIndex(ProStart));
                String pro_end = cursor.getString(cursor.getColumnIndex(ProEnd));
                epg_pro.setTitle(proTitle);
                epg_pro.setDescription(proDesc);
                epg_pro.setImageurl(proLogoURL);
                epg_pro.setStart_time(pro_start);
                epg_pro.setEnd_time(pro_end);

                program_arrayList.add(epg_pro);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return  program_arrayList;
    }

    /**
     * Returns one ProgramModel per channel in the same order as the input, so results line up with
     * channels by index; a channel with nothing airing gets an empty ProgramModel instead of being
     * skipped.
     */
    public   ArrayList<ProgramModel> getCurrentProgramsWith(ArrayList<ChannelModel> channels) {
        ArrayList<ProgramModel> programModels = new ArrayList<>();
        if(!isTableExists(TABLE_EPG)) return programModels;
        SQLiteDatabase db = this.getWritableDatabase();
        // A single transaction spans all the per-channel queries; it is ended in finally even if a
        // query throws.
        db.beginTransaction();
        try {
            for (int i = 0; i < channels.size(); i++ ) {
                ProgramModel epg_pro = new ProgramModel();
                String selection = Tvg_ID + "=? AND datetime(" + ProStart + ") <= datetime('now') AND datetime(" + ProEnd + ") > datetime('now')";
                String[] selectionArgs = {channels.get(i).getTvgid()};
                Cursor cursor = db.query(TABLE_EPG, null, selection, selectionArgs, null, null, null);
                // If several rows overlap the current time, only the first one returned is used.
                if (cursor.moveToFirst()) {
                    String proTitle = cursor.getString(cursor.getColumnIndex(ProTitle));
                    String proDesc = cursor.getString(cursor.getColumnIndex(ProDesc));
                    String proLogoURL = cursor.getString(cursor.getColumnIndex(ProLogoUrl));
                    String pro_start = cursor.getString(cursor.getColumnIndex(ProStart));
                    String pro_end = cursor.getString(cursor.getColumnIndex(ProEnd));
                    epg_pro.setTitle(proTitle);
                    epg_pro.setDescription(proDesc);
                    epg_pro.setImageurl(proLogoURL);
                    epg_pro.setStart_time(pro_start);
                    epg_pro.setEnd_time(pro_end);
                }
                cursor.close();
                programModels.add(epg_pro);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return programModels;
    }

    /**
     * Performs the same lookup as one step of getCurrentProgramsWith, but fills only the title,
     * description and logo URL, leaving the start and end times unset.
     */
    public ProgramModel getCurrentProgramWith(String tvgID) {
        ProgramModel epg_pro = new ProgramModel();
        if(!isTableExists(TABLE_EPG)) return epg_pro;
        SQLiteDatabase db = this.getReadableDatabase();
        String selection = Tvg_ID + "=? AND datetime(" + ProStart + ") <= datetime('now') AND datetime(" + ProEnd + ") > datetime('now')";
        String[] selectionArgs = {tvgID};
        Cursor cursor = db.query(TABLE_EPG, null, selection, selectionArgs, null, null, null);
        if (cursor.moveToFirst()) {
            String proTitle = cursor.getString(cursor.getColumnIndex(ProTitle));
            String proDesc = cursor.getString(cursor.getColumnIndex(ProDesc));
            String proLogoURL = cursor.getString(cursor.getColumnIndex(ProLogoUrl));
            epg_pro.setTitle(proTitle);
            epg_pro.setDescription(proDesc);
            epg_pro.setImageurl(proLogoURL);
        }
        cursor.close();

        return epg_pro;
    }

    /**
     * Returns an empty string when the table is missing or nothing is airing for this channel.
     */
    public String getCurrentProTitle(String tvgID) {
        if(!isTableExists(TABLE_EPG)) return "";
        SQLiteDatabase db = this.getReadableDatabase();
        String title = "";
        String[] columns = new String[]{ProTitle};
        String selection = Tvg_ID + "=? AND datetime(" + ProStart + ") <= datetime('now') AND datetime(" + ProEnd + ") > datetime('now')";
        String[] selectionArgs = {tvgID};
        Cursor cursor = db.query(TABLE_EPG, columns, selection, selectionArgs, null, null, null);
        if (cursor.moveToFirst()) {
            title = cursor.getString(cursor.getColumnIndex(ProTitle));
        }
        cursor.close();

        return title;
     }

     /**
      * Runs three statements in order: clear the live table, copy every staging row into it, then
      * empty staging; the copy is positional, so both tables need the same column layout.
      */
     private void updateTableWith(SQLiteDatabase db, String liveTable, String stagingTable) {

        String queryClearLiveTable = "DELETE FROM " + liveTable + ";";
        String queryLoadLiveTable  = "INSERT INTO " + liveTable + " SELECT * FROM " + stagingTable + ";";
        String queryClearStagingTable = "DELETE FROM " + stagingTable + ";";
        db.execSQL(queryClearLiveTable);
        db.execSQL(queryLoadLiveTable);
        db.execSQL(queryClearStagingTable);
     }

    /**
     * Replaces the staging table with one row per program per channel; for example, two channels
     * with 3 and 4 programs give 7 rows. The live table is unchanged until
     * insertEPG_update_ProLogoURL rebuilds it.
     */
    public void insertEPG_update_Data(ArrayList<EPGModel> epgModels) {
        SQLiteDatabase db = this.getWritableDatabase();

        if(isTableExists(TABLE_EPG_DATA)) {
            String deleteQuery = "DELETE FROM "+TABLE_EPG_DATA+";";
            db.execSQL(deleteQuery);
        } else {
            db.execSQL(CREATE_TABLE_EPG_DATA);
        }

         db.beginTransaction();
        try {
            for (int i = 0; i < epgModels.size(); i++) {
                EPGModel epgData = epgModels.get(i);
                String tvgID = epgData.getTvg_id();
                // The program list is copied into a new list before the loop reads it by index.
                ArrayList<ProgramModel> program_arrayList = new ArrayList<>(epgData.getPrograms());
                for (int j = 0; j < program_arrayList.size(); j++) {
                    ContentValues contentValues = new ContentValues();
                    ProgramModel programModel = program_arrayList.get(j);

                    contentValues.put(Tvg_ID, tvgID);
                    contentValues.put(ProTitle, programModel.getTitle());
                    contentValues.put(ProDesc, programModel.getDescription());
                    contentValues.put(ProStart, programModel.getStart_time());
                    contentValues.put(ProEnd, programModel.getEnd_time());

                    // ProLogoUrl is left NULL here; the join in updateEPGData supplies it.
                    db.insert(TABLE_EPG_DATA, null, contentValues);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Replaces the logo table's contents and then rebuilds the live EPG table, so this call is
     * what makes staged program data visible to readers.
     */
    public void insertEPG_update_ProLogoURL(ArrayList<PrologoModel> prologoModelArrayList) {

        ContentValues contentValues;
        SQLiteDatabase db = this.getWritableDatabase();
        if(isTableExists(TABLE_EPG_LOGO)) {
            String deleteQuery = "DELETE FROM "+TABLE_EPG_LOGO+";";
            db.execSQL(deleteQuery);
        } else {
            db.execSQL(CREATE_TABLE_EPG_LOGO);
        }

        db.beginTransaction();
        try {
            for (int i = 0; i < prologoModelArrayList.size(); i++) {
                PrologoModel prologoModel = prologoModelArrayList.get(i);
                contentValues = new ContentValues();
                contentValues.put(ProTitle, prologoModel.getShowname());
                contentValues.put(ProLogoUrl, prologoModel.getImageurl());
                db.insert(TABLE_EPG_LOGO, null, contentValues);
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        // Runs after the logo transaction has ended, so the join reads the newly inserted logos.
        this.updateEPGData();
    }

    /**
     * Clears the live table, or creates it if it is missing, before refilling it from staging.
     */
    private void updateEPGData() {

        String query;
        SQLiteDatabase db = this.getWritableDatabase();
        if(isTableExists(TABLE_EPG)){
            query = "DELETE FROM "+TABLE_EPG+";";
            db.execSQL(query);
        } else {
            db.execSQL(CREATE_TABLE_EPG);
        }

         // Joins program data with logos by program title
         query = "INSERT INTO " + TABLE_EPG + " ("+Tvg_ID+", " + ProTitle + ", " + ProDesc + ", " + ProStart + ", " + ProEnd +", "+ ProLogoUrl +") SELECT "+TABLE_EPG_DATA+"."+Tvg_ID+", "+TABLE_EPG_DATA
                +"."+ProTitle+", "+TABLE_EPG_DATA + "." + ProDesc+", " + TABLE_EPG_DATA+"." + ProStart + ", " + TABLE_EPG_DATA+"." + ProEnd + ", " + TABLE_EPG_LOGO+"."+ ProLogoUrl +" FROM "+TABLE_EPG_DATA+" LEFT JOIN " + TABLE_EPG_LOGO+" ON "+TABLE_EPG_DATA + "." + ProTitle+" = "+TABLE_EPG_LOGO+"."+ ProTitle +";";
         // LEFT JOIN keeps every staged program. A title with no logo row gets a NULL logo URL,
         // and a title that matches two logo rows produces two live rows for the same program.
         db.execSQL(query);
    }

    //Update Movies and Series Data
    public void insert_Movies_Series_Data(ArrayList<MovieItemModel> movieModels, ArrayList<MovieItemModel> seriesModels) {

        ContentValues contentValues;
        SQLiteDatabase db = this.getWritableDatabase();

        // The live table is created if missing so updateTableWith has a target; the update table
        // is cleared or created so it holds only this call's rows.
        if (!isTableExists(TABLE_MOVIES_SERIES)) {
            db.execSQL(CREATE_TABLE_MOVIES_SERIES);
        }

       if(isTableExists(TABLE_MOVIES_SERIES_UPDATE)) {
           String deleteQuery = "DELETE FROM "+ TABLE_MOVIES_SERIES_UPDATE +";";
           db.execSQL(deleteQuery);
       } else {
           db.execSQL(CREATE_TABLE_MOVIES_SERIES_UPDATE);
       }

        // Movies are inserted first and then series; each row is tagged with the DBKey name in
        // Media_Type, and numeric ids are stored as text through String.valueOf.
        db.beginTransaction();
        try {

            for (int j = 0; j < movieModels.size(); j++) {
                contentValues = new ContentValues();
                MovieItemModel movieItemModel = movieModels.get(j);
                String media_ID = String.valueOf(movieItemModel.getId());
                String media_Title = movieItemModel.getTitle();

                contentValues.put(Media_ID, media_ID);
                contentValues.put(Media_Title,media_Title);
                contentValues.put(Media_Type, DBKey.Movies.toString());
                db.insert(TABLE_MOVIES_SERIES_UPDATE, null, contentValues);
            }
            for (int i = 0; i < seriesModels.size(); i++) {
                contentValues = new ContentValues();
                MovieItemModel seriesItemModel = seriesModels.get(i);
                String media_ID = String.valueOf(seriesItemModel.getId());
                String media_Title = seriesItemModel.getTitle();

                contentValues.put(Media_ID, media_ID);
                contentValues.put(Media_Title,media_Title);
                contentValues.put(Media_Type, DBKey.Series.toString());

                db.insert(TABLE_MOVIES_SERIES_UPDATE, null, contentValues);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        // The copy into the live table happens after the insert transaction has committed, so it
        // reads the complete set of update rows.
        this.updateTableWith(db, TABLE_MOVIES_SERIES, TABLE_MOVIES_SERIES_UPDATE);
    }

    /**
     * Returns every row of the live media table, movies and series together, with no filter or
     * ordering.
     */
    public ArrayList<MediaModel> getMovieSerieData() {
        ArrayList<MediaModel> mediaModelArrayList = new ArrayList<>();
        if(!this.isTableExists(TABLE_MOVIES_SERIES)) return mediaModelArrayList;

        SQLiteDatabase db = this.getReadableDatabase();
        String queryAll = "SELECT * FROM "+TABLE_MOVIES_SERIES;
        Cursor cursorMedia = db.rawQuery(queryAll, null);
        if (cursorMedia != null) {
            if (cursorMedia.moveToFirst()) {
                do {
                    MediaModel mediaModel = new MediaModel();
                    String media_ID = cursorMedia.getString(cursorMedia.getColumnIndex(Media_ID));
                    String media_Title = cursorMedia.getString(cursorMedia.getColumnIndex(Media_Title));
                    String media_Type = cursorMedia.getString(cursorMedia.getColumnIndex(Media_Type));

                    mediaModel.setMedia_ID(media_ID);
                    mediaModel.setMedia_Title(media_Title);
                    mediaModel.setMedia_Type(media_Type);

                    mediaModelArrayList.add(mediaModel);
                } while (cursorMedia.moveToNext());
            }
            cursorMedia.close();
        }

        return mediaModelArrayList;
    }

    /**
     * Matches titles by substring: the search key "star" becomes "%star%", and SQLite's LIKE
     * ignores case for ASCII letters; a % or _ in the key acts as a wildcard.
     */
    public ArrayList<MediaModel> getMovieData( String searchKey) {
        ArrayList<MediaModel> mediaModelArrayList = new ArrayList<>();
        if(!this.isTableExists(TABLE_MOVIES_SERIES)) return mediaModelArrayList;

        SQLiteDatabase db = this.getReadableDatabase();
        String search = "Media_Title like ?";
        String searchQuery = "%" + searchKey + "%";
        // Only rows whose Media_Type is exactly the text 'movies' match, and appending LIMIT 20 to
        // the selection caps the result at 20 rows, in whatever order SQLite returns them.
        String selection = Media_Type + " = 'movies' AND " + search + " LIMIT 20";
        String sortOrder = null;

        Cursor cursor = db.query(TABLE_MOVIES_SERIES, null, selection, new String[]{searchQuery}, null, null, sortOrder);

        if (cursor.moveToFirst()) {
            do {
                MediaModel mediaModel = new MediaModel();
                String media_ID = cursor.getString(cursor.getColumnIndex(Media_ID));
                String media_Title = cursor.getString(cursor.getColumnIndex(Media_Title));
                String media_Type = cursor.getString(cursor.getColumnIndex(Media_Type));

                mediaModel.setMedia_ID(media_ID);
                mediaModel.setMedia_Title(media_Title);
                mediaModel.setMedia_Type(media_Type);

                mediaModelArrayList.add(mediaModel);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return mediaModelArrayList;
    }

    /**
     * Works like getMovieData, but matches rows whose Media_Type is exactly 'series', also capped
     * at 20 rows.
     */
    public ArrayList<MediaModel> getSerieData(String searchKey) {
        ArrayList<MediaModel> mediaModelArrayList = new ArrayList<>();

        if(!this.isTableExists(TABLE_MOVIES_SERIES)) return mediaModelArrayList;

        SQLiteDatabase db = this.getReadableDatabase();
        String selection = Media_Type + " = 'series' AND Media_Title like ? LIMIT 20";
        String searchQuery = "%" + searchKey + "%";

        Cursor cursor = db.query(TABLE_MOVIES_SERIES, null, selection, new String[]{searchQuery}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    MediaModel mediaModel = new MediaModel();
                    String media_ID = cursor.getString(cursor.getColumnIndex(Media_ID));
                    String media_Title = cursor.getString(cursor.getColumnIndex(Media_Title));
                    String media_Type = cursor.getString(cursor.getColumnIndex(Media_Type));

                    mediaModel.setMedia_ID(media_ID);
                    mediaModel.setMedia_Title(media_Title);
                    mediaModel.setMedia_Type(media_Type);

                    mediaModelArrayList.add(mediaModel);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        return mediaModelArrayList;
    }

    /**
     * getWritableDatabase returns the helper's database, opening it first if needed, and that
     * instance is then closed.
     */
    public void closeDatabase() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.close();
    }
}
