/*
 * Serves TV data from one SQLite database through ContentProvider calls. Every uri is matched to a
 * code, the code picks a table, and buildSelection turns the row id, the uri's query parameters
 * and the caller's own selection into one WHERE clause with its arguments. Query cursors watch the
 * request uri, and writes notify the uri they changed so those cursors refresh. bulkInsert and
 * applyBatch wrap the per-row insert, update and delete in one transaction, so a batch commits or
 * rolls back as a whole. Logo uris bypass the database and open files under the app's files
 * directory.
 */
package com.galmetix.media.tv;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tvcontract.ChannelUriHelper;

/**
 * The app's TV provider (authority com.galmetix.media.tv): channels, programs, recorded programs
 * and preview programs in one SQLite database, with the paths and query parameters of
 * ChannelUriHelper, and channel logos as files (channel/N/logo).
 */
public final class TvProvider extends ContentProvider {
    static final String DATABASE_NAME = "tv.db";
    static final int DATABASE_VERSION = 1;

    static final String CHANNELS_TABLE = "channels";
    static final String PROGRAMS_TABLE = "programs";
    static final String RECORDED_PROGRAMS_TABLE = "recorded_programs";
    static final String PREVIEW_PROGRAMS_TABLE = "preview_programs";

    /**
     * Each table has a directory code and an item code. The logo and passthrough codes map to no
     * table, so tableFor returns null for them.
     */
    static final int MATCH_CHANNEL = 1;
    static final int MATCH_CHANNEL_ID = 2;
    static final int MATCH_CHANNEL_ID_LOGO = 3;
    static final int MATCH_PASSTHROUGH_ID = 4;
    static final int MATCH_PROGRAM = 5;
    static final int MATCH_PROGRAM_ID = 6;
    static final int MATCH_RECORDED_PROGRAM = 7;
    static final int MATCH_RECORDED_PROGRAM_ID = 8;
    static final int MATCH_PREVIEW_PROGRAM = 9;
    static final int MATCH_PREVIEW_PROGRAM_ID = 10;

    static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // In these patterns # matches one all-digit segment and * matches any single segment, so
        // channel/abc matches nothing while passthrough/abc matches the passthrough code.
        String a = ChannelUriHelper.AUTHORITY;
        MATCHER.addURI(a, "channel", MATCH_CHANNEL);
        MATCHER.addURI(a, "channel/#", MATCH_CHANNEL_ID);
        MATCHER.addURI(a, "channel/#/logo", MATCH_CHANNEL_ID_LOGO);
        MATCHER.addURI(a, "passthrough/*", MATCH_PASSTHROUGH_ID);
        MATCHER.addURI(a, "program", MATCH_PROGRAM);
        MATCHER.addURI(a, "program/#", MATCH_PROGRAM_ID);
        MATCHER.addURI(a, "recorded_program", MATCH_RECORDED_PROGRAM);
        MATCHER.addURI(a, "recorded_program/#", MATCH_RECORDED_PROGRAM_ID);
        MATCHER.addURI(a, "preview_program", MATCH_PREVIEW_PROGRAM);
        MATCHER.addURI(a, "preview_program/#", MATCH_PREVIEW_PROGRAM_ID);
    }

    /** Columns shared by programs, recorded programs and preview programs. */
    static final String PROGRAM_COLUMNS =
            "title TEXT,"
            + "season_display_number TEXT,"
            + "season_title TEXT,"
            + "episode_display_number TEXT,"
            + "episode_title TEXT,"
            + "start_time_utc_millis INTEGER,"
            + "end_time_utc_millis INTEGER,"
            + "broadcast_genre TEXT,"
            + "canonical_genre TEXT,"
            + "short_description TEXT,"
            + "long_description TEXT,"
            + "video_width INTEGER,"
            + "video_height INTEGER,"
            + "audio_language TEXT,"
            + "content_rating TEXT,"
            + "poster_art_uri TEXT,"
            + "thumbnail_uri TEXT,"
            + "searchable INTEGER NOT NULL DEFAULT 1,"
            + "internal_provider_data BLOB,"
            + "internal_provider_flag1 INTEGER,"
            + "internal_provider_flag2 INTEGER,"
            + "internal_provider_flag3 INTEGER,"
            + "internal_provider_flag4 INTEGER,"
            + "internal_provider_id TEXT,"
            + "version_number INTEGER,"
            + "review_rating_style INTEGER,"
            + "review_rating TEXT,"
            + "series_id TEXT";

    /**
     * The database opens lazily: the file is created and the tables built on the first
     * getReadableDatabase or getWritableDatabase call, not when the provider starts.
     */
    static final class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onConfigure(SQLiteDatabase db) {
            // SQLite leaves foreign keys off for each new connection, and onConfigure turns them
            // on before the connection is used. Without this the ON DELETE CASCADE and SET NULL
            // clauses below would have no effect.
            db.setForeignKeyConstraintsEnabled(true);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The defaults fill any columns a caller leaves out of an insert. input_id has no
            // default, so a channel insert without it fails in insertOrThrow, while insert
            // supplies package_name itself.
            db.execSQL("CREATE TABLE " + CHANNELS_TABLE + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "package_name TEXT NOT NULL,"
                    + "input_id TEXT NOT NULL,"
                    + "type TEXT NOT NULL DEFAULT 'TYPE_OTHER',"
                    + "service_type TEXT NOT NULL DEFAULT 'SERVICE_TYPE_AUDIO_VIDEO',"
                    + "original_network_id INTEGER NOT NULL DEFAULT 0,"
                    + "transport_stream_id INTEGER NOT NULL DEFAULT 0,"
                    + "service_id INTEGER NOT NULL DEFAULT 0,"
                    + "display_number TEXT,"
                    + "display_name TEXT,"
                    + "network_affiliation TEXT,"
                    + "description TEXT,"
                    + "video_format TEXT,"
                    // No system app approves channels here, so they are browsable unless set otherwise.
                    + "browsable INTEGER NOT NULL DEFAULT 1,"
                    + "searchable INTEGER NOT NULL DEFAULT 1,"
                    + "locked INTEGER NOT NULL DEFAULT 0,"
                    + "app_link_icon_uri TEXT,"
                    + "app_link_poster_art_uri TEXT,"
                    + "app_link_text TEXT,"
                    + "app_link_color INTEGER,"
                    + "app_link_intent_uri TEXT,"
                    + "internal_provider_data BLOB,"
                    + "internal_provider_flag1 INTEGER,"
                    + "internal_provider_flag2 INTEGER,"
                    + "internal_provider_flag3 INTEGER,"
                    + "internal_provider_flag4 INTEGER,"
                    + "internal_provider_id TEXT,"
                    + "transient INTEGER NOT NULL DEFAULT 0,"
                    + "version_number INTEGER)");
            // Deleting a channel deletes its programs through the cascade. A program's channel_id
            // must name an existing channel, or the insert fails.
            db.execSQL("CREATE TABLE " + PROGRAMS_TABLE + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "package_name TEXT NOT NULL,"
                    + "channel_id INTEGER NOT NULL REFERENCES " + CHANNELS_TABLE + "(_id) ON DELETE CASCADE,"
                    + "recording_prohibited INTEGER NOT NULL DEFAULT 0,"
                    + PROGRAM_COLUMNS + ")");
            // Indexing on channel and then start time serves the per-channel time-window filters
            // that buildSelection adds for program uris.
            db.execSQL("CREATE INDEX programs_channel_time ON " + PROGRAMS_TABLE
                    + "(channel_id, start_time_utc_millis)");
            // A recording keeps its row when its channel is deleted, because channel_id becomes
            // NULL instead of cascading. PROGRAM_COLUMNS has no trailing comma, so in every table
            // it must stay the last item before the closing parenthesis.
            db.execSQL("CREATE TABLE " + RECORDED_PROGRAMS_TABLE + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "package_name TEXT NOT NULL,"
                    + "input_id TEXT NOT NULL,"
                    + "channel_id INTEGER REFERENCES " + CHANNELS_TABLE + "(_id) ON DELETE SET NULL,"
                    + "recording_data_uri TEXT,"
                    + "recording_data_bytes INTEGER,"
                    + "recording_duration_millis INTEGER,"
                    + "recording_expire_time_utc_millis INTEGER,"
                    + "state TEXT,"
                    + PROGRAM_COLUMNS + ")");
            // Preview programs, unlike recordings, are deleted together with their channel. Their
            // channel_id may also be NULL, which the foreign key allows.
            db.execSQL("CREATE TABLE " + PREVIEW_PROGRAMS_TABLE + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "package_name TEXT NOT NULL,"
                    + "channel_id INTEGER REFERENCES " + CHANNELS_TABLE + "(_id) ON DELETE CASCADE,"
                    + "weight INTEGER,"
                    + "type INTEGER,"
                    + "poster_art_aspect_ratio INTEGER,"
                    + "thumbnail_aspect_ratio INTEGER,"
                    + "logo_uri TEXT,"
                    + "availability INTEGER,"
                    + "starting_price TEXT,"
                    + "offer_price TEXT,"
                    + "release_date TEXT,"
                    + "item_count INTEGER,"
                    + "live INTEGER NOT NULL DEFAULT 0,"
                    + "interaction_type INTEGER,"
                    + "interaction_count INTEGER,"
                    + "author TEXT,"
                    + "browsable INTEGER NOT NULL DEFAULT 1,"
                    + "content_id TEXT,"
                    + "preview_video_uri TEXT,"
                    + "last_playback_position_millis INTEGER,"
                    + "duration_millis INTEGER,"
                    + "intent_uri TEXT,"
                    + "transient INTEGER NOT NULL DEFAULT 0,"
                    + PROGRAM_COLUMNS + ")");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    /**
     * Assigned once in onCreate, which runs before any other provider method; every read and write
     * goes through it.
     */
    DatabaseHelper helper;

    @Override
    public boolean onCreate() {
        helper = new DatabaseHelper(getContext());
        return true;
    }

    /**
     * The directory and item codes of one kind share a table, and the item code only adds an _id
     * condition in buildSelection. Null means the uri names no table, and the callers turn that
     * into IllegalArgumentException.
     */
    static String tableFor(int match) {
        switch (match) {
            case MATCH_CHANNEL:
            case MATCH_CHANNEL_ID:
                return CHANNELS_TABLE;
            case MATCH_PROGRAM:
            case MATCH_PROGRAM_ID:
                return PROGRAMS_TABLE;
            case MATCH_RECORDED_PROGRAM:
            case MATCH_RECORDED_PROGRAM_ID:
                return RECORDED_PROGRAMS_TABLE;
            case MATCH_PREVIEW_PROGRAM:
            case MATCH_PREVIEW_PROGRAM_ID:
                return PREVIEW_PROGRAMS_TABLE;
            default:
                return null;
        }
    }

    /**
     * Item uris end in a row id. insert refuses them, and buildSelection limits the statement to
     * that id.
     */
    static boolean isItemMatch(int match) {
        return match == MATCH_CHANNEL_ID || match == MATCH_PROGRAM_ID
                || match == MATCH_RECORDED_PROGRAM_ID || match == MATCH_PREVIEW_PROGRAM_ID;
    }

    /** The selection of the uri (row id and query parameters) joined with the caller's own. */
    static final class Selection {
        final StringBuilder where = new StringBuilder();
        final List<String> args = new ArrayList<>();

        /**
         * Each clause is wrapped in parentheses before the AND join, so a caller's clause such as
         * a=1 OR b=2 cannot widen the uri's own conditions. Values are appended in call order,
         * which must match the order of the ? placeholders.
         */
        void add(String clause, String... values) {
            if (where.length() > 0) {
                where.append(" AND ");
            }
            where.append('(').append(clause).append(')');
            args.addAll(Arrays.asList(values));
        }

        String where() {
            // Returns null rather than an empty string, so SQLite gets no WHERE clause and the
            // statement covers every row of the table.
            return where.length() == 0 ? null : where.toString();
        }

        String[] args() {
            return args.toArray(new String[0]);
        }
    }

    /**
     * Builds the WHERE in a fixed order: row id, input, channel, time window, browsable_only, then
     * the caller's selection. Each filter applies only to the codes named in its test, so an item
     * uri ignores its query parameters apart from the id. Example: a program uri with channel 7,
     * start 100 and end 200, plus the caller selection title=? with News, gives (channel_id=?) AND
     * (start_time_utc_millis<=? AND end_time_utc_millis>=?) AND (title=?) with the arguments 7,
     * 200, 100, News.
     */
    static Selection buildSelection(Uri uri, int match, String selection, String[] selectionArgs) {
        Selection s = new Selection();
        if (isItemMatch(match)) {
            s.add("_id=?", uri.getLastPathSegment());
        }
        String input = uri.getQueryParameter(ChannelUriHelper.PARAM_INPUT);
        if (input != null && (match == MATCH_CHANNEL || match == MATCH_RECORDED_PROGRAM)) {
            s.add("input_id=?", input);
        }
        String channel = uri.getQueryParameter(ChannelUriHelper.PARAM_CHANNEL);
        if (channel != null && (match == MATCH_PROGRAM || match == MATCH_PREVIEW_PROGRAM)) {
            s.add("channel_id=?", channel);
        }
        String start = uri.getQueryParameter(ChannelUriHelper.PARAM_START_TIME);
        String end = uri.getQueryParameter(ChannelUriHelper.PARAM_END_TIME);
        // Both ends are needed, and with only one no time filter is applied. The end is bound
        // first because it fills the start-time placeholder: a program from 150 to 250 passes for
        // the window 100 to 200, since 150<=200 and 250>=100.
        if (start != null && end != null && match == MATCH_PROGRAM) {
            // Programs overlapping [start, end].
            s.add("start_time_utc_millis<=? AND end_time_utc_millis>=?", end, start);
        }
        if ("true".equals(uri.getQueryParameter("browsable_only")) && match == MATCH_CHANNEL) {
            s.add("browsable=1");
        }
        if (!TextUtils.isEmpty(selection)) {
            // Null caller arguments become an empty array, so the argument list never receives a
            // null entry.
            s.add(selection, selectionArgs == null ? new String[0] : selectionArgs);
        }
        return s;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = MATCHER.match(uri);
        // Checked before tableFor, which has no table for passthrough uris and would otherwise
        // reject them.
        if (match == MATCH_PASSTHROUGH_ID) {
            // Passthrough inputs have no channel rows.
            return new MatrixCursor(projection != null ? projection : new String[]{"_id"});
        }
        String table = tableFor(match);
        if (table == null) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        Selection s = buildSelection(uri, match, selection, selectionArgs);
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(table);
        Cursor cursor = builder.query(helper.getReadableDatabase(), projection, s.where(), s.args(), null, null, sortOrder);
        // The cursor watches the request uri and the uris below it, so an insert that notifies
        // channel/12 also refreshes a cursor opened on channel.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // Directory codes give vnd.android.cursor.dir types and item codes give
        // vnd.android.cursor.item types. A passthrough uri is typed as one channel, and unknown
        // uris give null.
        switch (MATCHER.match(uri)) {
            case MATCH_CHANNEL:
                return "vnd.android.cursor.dir/channel";
            case MATCH_CHANNEL_ID:
            case MATCH_PASSTHROUGH_ID:
                return "vnd.android.cursor.item/channel";
            case MATCH_CHANNEL_ID_LOGO:
                return "image/png";
            case MATCH_PROGRAM:
                return "vnd.android.cursor.dir/program";
            case MATCH_PROGRAM_ID:
                return "vnd.android.cursor.item/program";
            case MATCH_RECORDED_PROGRAM:
                return "vnd.android.cursor.dir/recorded_program";
            case MATCH_RECORDED_PROGRAM_ID:
                return "vnd.android.cursor.item/recorded_program";
            case MATCH_PREVIEW_PROGRAM:
                return "vnd.android.cursor.dir/preview_program";
            case MATCH_PREVIEW_PROGRAM_ID:
                return "vnd.android.cursor.item/preview_program";
            default:
                return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = MATCHER.match(uri);
        String table = tableFor(match);
        // Only directory uris accept inserts; an item, logo, passthrough or unknown uri throws.
        if (table == null || isItemMatch(match)) {
            throw new IllegalArgumentException("Cannot insert into " + uri);
        }
        // The values are copied, so filling in package_name never changes the caller's object, and
        // a null argument starts from an empty set.
        ContentValues row = values == null ? new ContentValues() : new ContentValues(values);
        if (row.getAsString("package_name") == null) {
            // package_name is NOT NULL in every table, so a missing value is taken from the
            // calling app, or from this app's own package when no calling package is known.
            String caller = getCallingPackage();
            row.put("package_name", caller != null ? caller : getContext().getPackageName());
        }
        // insertOrThrow throws on a constraint failure, such as a missing input_id or a channel_id
        // that names no channel, instead of returning -1.
        long id = helper.getWritableDatabase().insertOrThrow(table, null, row);
        // The query is dropped before the id is appended, so a program uri with query parameters,
        // inserted as row 42, returns the plain program/42 uri.
        Uri rowUri = ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
        notifyChange(rowUri);
        return rowUri;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            // insert reuses the same helper connection, so every row joins this transaction. An
            // exception from any row skips setTransactionSuccessful, endTransaction rolls back all
            // rows, and the exception then reaches the caller.
            for (ContentValues v : values) {
                insert(uri, v);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return values.length;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = MATCHER.match(uri);
        String table = tableFor(match);
        if (table == null) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // An item uri limits the update to its id. A directory uri with no selection and no query
        // filters updates every row.
        Selection s = buildSelection(uri, match, selection, selectionArgs);
        int count = helper.getWritableDatabase().update(table, values, s.where(), s.args());
        // Observers are notified only when at least one row changed, and only on the uri the
        // caller used.
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = MATCHER.match(uri);
        String table = tableFor(match);
        if (table == null) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        Selection s = buildSelection(uri, match, selection, selectionArgs);
        // With foreign keys on, deleting channels also removes their programs and preview programs
        // and clears channel_id on their recordings.
        int count = helper.getWritableDatabase().delete(table, s.where(), s.args());
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            // The base class runs each operation through this provider's own insert, update and
            // delete, so they all share the open transaction. A failing operation throws out of
            // super.applyBatch, which skips setTransactionSuccessful and rolls back the whole
            // batch.
            ContentProviderResult[] results = super.applyBatch(operations);
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }

    /** Channel logos: content://com.galmetix.media.tv/channel/N/logo, read or written as a file. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (MATCHER.match(uri) != MATCH_CHANNEL_ID_LOGO) {
            throw new FileNotFoundException("No file at " + uri);
        }
        // Logos live under files/channel_logos, which is created on first use; if it cannot be
        // created, FileNotFoundException is thrown.
        File dir = new File(getContext().getFilesDir(), "channel_logos");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new FileNotFoundException("Cannot create " + dir);
        }
        // Segment 1 is the channel id matched by #, so channel/12/logo reads or writes the file
        // named 12.
        File file = new File(dir, uri.getPathSegments().get(1));
        int fileMode = ParcelFileDescriptor.parseMode(mode);
        // Any mode with the write bit set, including read-write, gets CREATE added, so writing a
        // logo for a channel that has no file yet creates it. A read-only open of a missing file
        // throws FileNotFoundException.
        if ((fileMode & ParcelFileDescriptor.MODE_WRITE_ONLY) != 0 || (fileMode & ParcelFileDescriptor.MODE_READ_WRITE) == ParcelFileDescriptor.MODE_READ_WRITE) {
            fileMode |= ParcelFileDescriptor.MODE_CREATE;
        }
        ParcelFileDescriptor fd = ParcelFileDescriptor.open(file, fileMode);
        // Any open that is not read-only notifies observers of the logo uri.
        if (fileMode != ParcelFileDescriptor.MODE_READ_ONLY) {
            notifyChange(uri);
        }
        return fd;
    }

    void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }
}
