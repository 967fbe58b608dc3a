/*
 * SQLite store for program guide entries, kept in "<cache path>/xmltv.db" at schema version 36.
 * The static block builds the CREATE TABLE and INSERT statements from the columns array, so the
 * array order sets both the table layout and the bind positions that bindValues uses.
 * insertPrograms turns each ProgramInfo into ContentValues and binds them inside one transaction.
 * The UNIQUE ... ON CONFLICT REPLACE clause means a new row with the same channel, start and end
 * replaces the old one. getProgramsForChannel reads the rows back into ProgramInfo objects, and
 * getInstance hands out one shared helper.
 */
package com.solrorio.tuner.util;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.os.Build;
import android.text.TextUtils;

import app.tvinput.ImageDownloader;

import com.galmetix.media.tv.companionlibrary.model.ProgramInfo;
import com.galmetix.media.tv.companionlibrary.model.SeriesIds;

import tvcontract.ChannelUriHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class ProgramDatabase extends SQLiteOpenHelper {
	/**
	 * These are the 34 columns of the programs table. Reordering, adding or removing one changes
	 * the table, the INSERT column list and the bind positions together, while a database that
	 * already exists keeps its old layout.
	 */
	public static final ColumnDef[] columns;
	/**
	 * Set lazily by getInstance and never reset.
	 */
	public static ProgramDatabase instance = null;
	public static final PlaylistCache storage = PlaylistCache.getInstance();
	public static final String CREATE_TABLE_SQL;
	public static final String INSERT_SQL;

    static {
        columns = new ColumnDef[]{
                new ColumnDef("_id", 0, " PRIMARY KEY AUTOINCREMENT"),
                new ColumnDef("package_name", 2),
                new ColumnDef("channel_id", 1),
                new ColumnDef("title", 2),
                new ColumnDef("season_display_number", 2),
                new ColumnDef("season_title", 2),
                new ColumnDef("episode_display_number", 2),
                new ColumnDef("episode_title", 2),
                new ColumnDef("start_time_utc_millis", 0, " NOT NULL"),
                new ColumnDef("end_time_utc_millis", 0, " NOT NULL"),
                new ColumnDef("broadcast_genre", 2),
                new ColumnDef("canonical_genre", 2),
                new ColumnDef("short_description", 2),
                new ColumnDef("long_description", 2),
                new ColumnDef("video_width", 0),
                new ColumnDef("video_height", 0),
                new ColumnDef("audio_language", 2),
                new ColumnDef("content_rating", 2),
                new ColumnDef("poster_art_uri", 2),
                new ColumnDef("thumbnail_uri", 2),
                new ColumnDef("searchable", 0),
                new ColumnDef("recording_prohibited", 0),
                new ColumnDef("internal_provider_data", 4),
                new ColumnDef("internal_provider_flag1", 1),
                new ColumnDef("internal_provider_flag2", 1),
                new ColumnDef("internal_provider_flag3", 1),
                new ColumnDef("internal_provider_flag4", 1),
                new ColumnDef("review_rating_style", 1),
                new ColumnDef("review_rating", 2),
                new ColumnDef("version_number", 1),
                new ColumnDef("series_id", 2),
                new ColumnDef("event_id", 1),
                new ColumnDef("global_content_id", 2),
                new ColumnDef("split_id", 2)};

		// Example output: "CREATE TABLE programs(_id INTEGER PRIMARY KEY
		// AUTOINCREMENT,package_name TEXT,channel_id INTEGER,...".
		StringBuilder createBuilder = new StringBuilder("CREATE TABLE programs(");
		boolean first = true;
		for (ColumnDef column : columns) {
			if (!first) {
				createBuilder.append(",");
			}
			createBuilder.append(column.name);
			// Types 0 and 1 both map to INTEGER. Any other code appends no type keyword, so SQLite
			// creates that column with no declared type.
			switch (column.type) {
				case 0:
				case 1:
					createBuilder.append(" INTEGER");
					break;
				case 2:
					createBuilder.append(" TEXT");
					break;
				case 4:
					createBuilder.append(" BLOB");
					break;
				default:
					break;
			}
			// The two-argument ColumnDef constructor stores "", so most columns add nothing here.
			createBuilder.append(column.constraint);
			first = false;
		}
		// With REPLACE, inserting a program whose channel_id, start and end already exist deletes
		// the earlier row, and that row's _id, instead of failing.
		CREATE_TABLE_SQL = createBuilder
				.append(",UNIQUE (channel_id, start_time_utc_millis, end_time_utc_millis)  ON CONFLICT REPLACE")
				.append(");")
				.toString();

		StringBuilder insertBuilder = new StringBuilder("INSERT INTO programs (");
		first = true;
		for (ColumnDef column : columns) {
			if (!first) {
				insertBuilder.append(",");
			}
			insertBuilder.append(column.name);
			first = false;
		}
		// One "?" plus one more for each remaining column, so the placeholder count always equals
		// columns.length, and position n is bound to columns[n-1].
		insertBuilder.append(") VALUES (?");
		for (int i = 1; i < columns.length; i++) {
			insertBuilder.append(",?");
		}
		INSERT_SQL = insertBuilder.append(")").toString();

		for (ColumnDef column : columns) {
			if (column != null) {
				column.name.trim().isEmpty();
			}
		}
	}

	/**
	 * Runs on each connection before it is used, so foreign key enforcement is on for every
	 * session.
	 */
	@Override
	public void onConfigure(SQLiteDatabase database) {
		database.setForeignKeyConstraintsEnabled(true);
	}

	/**
	 * Runs only when the database file is first created. The indexes back the channel_id=? lookup
	 * and filters on start or end time.
	 */
	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL(ProgramDatabase.CREATE_TABLE_SQL);
		database.execSQL("CREATE INDEX programs_channel_id_index ON programs(channel_id);");
		database.execSQL("CREATE INDEX programs_start_time_index ON programs(start_time_utc_millis);");
		database.execSQL("CREATE INDEX programs_end_time_index ON programs(end_time_utc_millis);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
	}

	@Override
	public void onOpen(SQLiteDatabase database) {
	}

	/**
	 * Write-ahead logging lets readers such as getProgramsForChannel go on while insertPrograms
	 * holds its write transaction.
	 */
	public ProgramDatabase(Context context) {
		super(context, PlaylistCache.getCachePath(context) + File.separator + "xmltv.db", null, 36);
		this.setWriteAheadLoggingEnabled(true);
	}

    /**
     * A column is copied only when it appears in ProgramInfo.PROJECTION (index >= 0) and is not
     * NULL; otherwise the field keeps the default of a new ProgramInfo. Rows come back in whatever
     * order SQLite returns them, since no ORDER BY is given.
     */
    @SuppressLint("Range")
	public final ArrayList<ProgramInfo> getProgramsForChannel(long channelId) {
		ArrayList<ProgramInfo> programs = new ArrayList<>();
		SQLiteDatabase database = this.getReadableDatabase();
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables("programs");
		Cursor cursor = queryBuilder.query(database, ProgramInfo.PROJECTION, "channel_id=?", new String[]{String.valueOf(channelId)}, (String) null, (String) null, (String) null);
		ProgramInfo program;
		ProgramInfo orig;
		try {
		if (cursor != null && cursor.moveToFirst()) {
			do {
				program = new ProgramInfo();
				int i = cursor.getColumnIndex("package_name");
				if (i >= 0 && !cursor.isNull(i)) {
					program.packageName = cursor.getString(i);
				}

                i = cursor.getColumnIndex("channel_id");
                if (i >= 0 && !cursor.isNull(i)) {
                    program.channelId = cursor.getLong(i);
                }

                i = cursor.getColumnIndex("title");
                if (i >= 0 && !cursor.isNull(i)) {
                    program.title = cursor.getString(i);
                }

                i = cursor.getColumnIndex("episode_title");
                if (i >= 0 && !cursor.isNull(i)) {
                    program.episodeTitle = cursor.getString(i);
                }

				int version = android.os.Build.VERSION.SDK_INT;
                i = cursor.getColumnIndex("season_display_number");
                if (i >= 0 && !cursor.isNull(i)) {
                    program.seasonDisplayNumber = cursor.getString(i);
                }

                i = cursor.getColumnIndex("episode_display_number");
                if (i >= 0 && !cursor.isNull(i)) {
                    program.episodeDisplayNumber = cursor.getString(i);
                }

                i = cursor.getColumnIndex("short_description");
                if (i >= 0 && !cursor.isNull(i)) {
                    program.shortDescription = cursor.getString(i);
                }

                i = cursor.getColumnIndex("long_description");
                if (i >= 0 && !cursor.isNull(i)) {
                    program.longDescription = cursor.getString(i);
                }

                i = cursor.getColumnIndex("poster_art_uri");
                if (i >= 0 && !cursor.isNull(i)) {
                    program.posterArtUri = cursor.getString(i);
                }

                i = cursor.getColumnIndex("thumbnail_uri");
                if (i >= 0 && !cursor.isNull(i)) {
                    program.thumbnailUri = cursor.getString(i);
                }

                i = cursor.getColumnIndex("audio_language");
                if (i >= 0 && !cursor.isNull(i)) {
                    program.audioLanguage = cursor.getString(i);
                }

                i = cursor.getColumnIndex("broadcast_genre");
                if (i >= 0 && !cursor.isNull(i)) {
                    // The stored text is split on commas, so "News,Talk" gives the two genres
                    // "News" and "Talk".
                    program.broadcastGenres = cursor.getString(i).split(",");
                }

                i = cursor.getColumnIndex("canonical_genre");
                if (i >= 0 && !cursor.isNull(i)) {
                    String genre = cursor.getString(i);
                    program.canonicalGenres = ChannelUriHelper.Programs.Genres.parse(genre);
                }

                i = cursor.getColumnIndex("content_rating");
                if (i >= 0 && !cursor.isNull(i)) {
                    program.contentRatings = ImageDownloader.parseRatings(cursor.getString(i));
                }

                i = cursor.getColumnIndex("start_time_utc_millis");
                if (i >= 0 && !cursor.isNull(i)) {
                    program.startTimeUtcMillis = cursor.getLong(i);
                }

                i = cursor.getColumnIndex("end_time_utc_millis");
                if (i >= 0 && !cursor.isNull(i)) {
                    program.endTimeUtcMillis = cursor.getLong(i);
                }

                i = cursor.getColumnIndex("video_width");
                if (i >= 0 && !cursor.isNull(i)) {
                    program.videoWidth = (int) cursor.getLong(i);
                }

                i = cursor.getColumnIndex("video_height");
                if (i >= 0 && !cursor.isNull(i)) {
                    program.videoHeight = (int) cursor.getLong(i);
                }

                i = cursor.getColumnIndex("internal_provider_data");
                if (i >= 0 && !cursor.isNull(i)) {
                    program.internalProviderData = cursor.getBlob(i);
                }

                i = cursor.getColumnIndex("searchable");
                if (i >= 0 && !cursor.isNull(i)) {
                    // Any stored value other than 1 becomes 0, so 2 gives 0. The same rule applies
                    // to recording_prohibited below.
                    program.searchable = cursor.getInt(i) == 1 ? 1 : 0;
                }

                i = cursor.getColumnIndex("internal_provider_flag1");
                if (i >= 0 && !cursor.isNull(i)) {
                    program.internalProviderFlag1 = cursor.getLong(i);
                }

                i = cursor.getColumnIndex("internal_provider_flag2");
                if (i >= 0 && !cursor.isNull(i)) {
                    program.internalProviderFlag2 = cursor.getLong(i);
                }

                i = cursor.getColumnIndex("internal_provider_flag3");
                if (i >= 0 && !cursor.isNull(i)) {
                    program.internalProviderFlag3 = cursor.getLong(i);
                }

                i = cursor.getColumnIndex("internal_provider_flag4");
                if (i >= 0 && !cursor.isNull(i)) {
                    program.internalProviderFlag4 = cursor.getLong(i);
                }

                i = cursor.getColumnIndex("season_title");
                if (i >= 0 && !cursor.isNull(i)) {
                    program.seasonTitle = cursor.getString(i);
                }

                i = cursor.getColumnIndex("recording_prohibited");
                if (i >= 0 && !cursor.isNull(i)) {
                    program.recordingProhibited = cursor.getInt(i) == 1 ? 1 : 0;
                }

                // series_id is read only on API level 26 and above; on older devices seriesId is
                // set only by the fallback below.
                if (version >= 26) {
                    i = cursor.getColumnIndex("series_id");
                    if (i >= 0 && !cursor.isNull(i)) {
                        program.seriesId = cursor.getString(i);
                    }
                }

				// With no title, any series id is dropped. With a title and an episode number but
				// no series id, one is built from the package name and title.
				if (TextUtils.isEmpty((CharSequence) program.title)) {
					program.seriesId = null;
				} else if (TextUtils.isEmpty((CharSequence) program.seriesId) && !TextUtils.isEmpty((CharSequence) program.episodeDisplayNumber)) {
					program.seriesId = SeriesIds.buildSeriesId(program.packageName, program.title);
				}

				// A copy is added to the result instead of the working object, which the next loop
				// pass replaces.
				orig = new ProgramInfo();
				ProgramInfo.copy(orig, program);

				// Any row whose start is not before its end, for example start 1000 and end 1000,
				// aborts the whole read with IllegalArgumentException; the finally block still
				// closes the cursor.
				if (program.startTimeUtcMillis >= program.endTimeUtcMillis) {
					throw new IllegalArgumentException("This program must have defined start and end times");
				}

				programs.add(orig);
			} while (cursor.moveToNext());
		}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return programs;
	}

	/**
	 * SQLite parameters are 1-based, so column index i is bound at i + 1, matching the order in
	 * INSERT_SQL. Integer-type values must be stored as Long in the ContentValues, because of the
	 * cast.
	 */
	public static void bindValues(SQLiteStatement statement, ColumnDef[] columnDefs, ContentValues values) {
		for (int index = 0; index < columnDefs.length; ++index) {
			ColumnDef column = columnDefs[index];
			Object value = values.get(column.name);
			switch (column.type) {
				case 1:
					if (value == null) {
						statement.bindNull(index + 1);
						break;
					}

					statement.bindLong(index + 1, (Long) value);
					break;
				case 0:
					if (value == null) {
						statement.bindNull(index + 1);
						break;
					}

					statement.bindLong(index + 1, (Long) value);
					break;
				case 2:
					String text = (String) value;
					// An empty string is stored as NULL, the same as a missing one.
					if (!TextUtils.isEmpty(text)) {
						statement.bindString(index + 1, text);
						break;
					}

					statement.bindNull(index + 1);
					break;
				// Type 3 and unknown codes bind nothing; because insertPrograms calls
				// clearBindings first, such a parameter is NULL.
				case 3:
				default:
					break;
				case 4:
					if (value != null) {
						statement.bindBlob(index + 1, (byte[]) value);
					} else {
						statement.bindNull(index + 1);
					}
					break;
			}
		}

	}

	/**
	 * Synchronized, so only one helper is built. The context from the first call is the one the
	 * helper keeps.
	 */
	public static synchronized ProgramDatabase getInstance(Context context) {
		if (instance == null)
			instance = new ProgramDatabase(context);

		return instance;
	}

	/**
	 * Inserts the whole batch in one non-exclusive transaction. It iterates over a copy of the
	 * list, so changes the caller makes to the list during the loop are not seen. If any row
	 * throws, setTransactionSuccessful is skipped and endTransaction rolls back the whole batch;
	 * the error is only printed.
	 */
	public final synchronized void insertPrograms(List<ProgramInfo> programs) {
		SQLiteDatabase db = this.getWritableDatabase();
		SQLiteStatement statement = db.compileStatement(INSERT_SQL);
		db.beginTransactionNonExclusive();
		db.yieldIfContendedSafely();

		try {
			for (ProgramInfo program : new ArrayList<>(programs)) {
				// Clearing makes every parameter NULL, so a value bound for the previous program
				// cannot carry into a column that bindValues leaves unbound.
				statement.clearBindings();
				ContentValues values = ProgramInfo.toContentValues(program);
				bindValues(statement, columns, values);
				statement.execute();
			}

			db.setTransactionSuccessful();
		} catch (Exception exp) {
			exp.printStackTrace();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Describes one table column: its name, a numeric type code and an SQL constraint suffix that
	 * is appended word for word after the type in CREATE_TABLE_SQL.
	 */
	public static final class ColumnDef {
		public final String name;
		// Column type: 0 and 1 are integers, 2 is text, 4 is a blob.
		public final int type;
		public final String constraint;

		public ColumnDef(String name, int type) {
			this(name, type, "");
		}

		public ColumnDef(String name, int type, String constraint) {
			this.name = name;
			this.type = type;
			this.constraint = constraint;
		}
	}
}
