/*
 * Maps track objects to and from a SQLite tracks table through Room, flattening each nested Place
 * and DeviceMetadata into prefixed columns and converting each Date through one shared converter
 * object. Writes go through three statements prepared in the constructor: an insert-or-replace
 * over all 45 columns, a delete by id, and a delete of every row, each run inside its own
 * transaction on a coroutine. Reads come back in three shapes: LiveData that recomputes when the
 * tracks table changes, a one-shot coroutine list, and a paging source. The insert's column list,
 * its numbered binds and the column names read back in getUnsynced must change together, or rows
 * will be written to one column and read from another.
 */
package com.pelnerix.footpath.database;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.lifecycle.LiveData;
import androidx.room.util.DBUtil;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;

import com.pelnerix.footpath.models.ActivityType;
import com.pelnerix.footpath.models.DeviceMetadata;
import com.pelnerix.footpath.models.Place;
import com.pelnerix.footpath.models.RouteType;

import androidx.paging.PagingSource;
import androidx.paging.SuspendingPagingSourceFactory;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;

import kotlin.Unit;

/**
 * Each query names the tracks table directly, and both LiveData methods register that same table
 * name with the invalidation tracker so that any write to tracks triggers a recompute.
 */
public final class TrackDao_Impl implements TrackDao {
    /**
     * Database that every statement, transaction and cursor in this class runs against; it is also
     * handed to each adapter and shared statement built in the constructor.
     */
    private final RoomDatabase database;
    /**
     * Insert-or-replace writer for whole tracks; only insertAll uses it, and insertAll wraps it in
     * a transaction.
     */
    private final EntityInsertionAdapter<DatabaseTrack> insertAdapter;
    /**
     * Single converter instance shared by the insert binder and every read path. It turns Date to
     * Long and back, and strings into RouteType and ActivityType. The insert binder writes enum
     * values with getValue() itself, yet reads go through toRouteType and toActivityType, so those
     * converter methods must accept exactly the strings getValue() produces. The field is
     * package-visible rather than private.
     */
    final TypeConverters converters = new TypeConverters();
    /**
     * Delete-by-id writer; although it is typed on the whole track, only the track's id is bound.
     */
    private final EntityDeletionOrUpdateAdapter<DatabaseTrack> deleteAdapter;
    /**
     * Shared statement reused across deleteAll calls; every acquire must be matched by a release
     * so the next call can borrow it.
     */
    private final SharedSQLiteStatement deleteAllQuery;

    /**
     * Builds the three write statements; no SQL runs here, because each object only supplies its
     * SQL text through createQuery for later use.
     */
    public TrackDao_Impl(RoomDatabase database) {
        this.database = database;
        // Binds one track to the 45 placeholders of the insert below, in column order: 1 is id, 33
        // is locallyModifiedAt, 34 to 38 are the place parts and 39 to 45 are the metadata parts.
        // Adding a column in the middle means renumbering every bind after it and editing the SQL
        // list to match.
        this.insertAdapter = new EntityInsertionAdapter<DatabaseTrack>(database) {
            @Override
            public void bind(SupportSQLiteStatement statement, DatabaseTrack track) {
                // Each nullable field is checked first and bound as SQL NULL when absent; the same
                // check-then-bind pattern repeats for every nullable reference column below.
                if (track.getId() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, track.getId());
                }
                if (track.getTitle() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, track.getTitle());
                }
                // The route type is stored as its getValue() string, and a null type becomes NULL
                // in column 3. The requireNonNull call only checks that the converters field is
                // set, since the conversion itself is done by getValue().
                final RouteType _type = track.getType();
                Objects.requireNonNull(converters);
                final String _tmp;
                if (_type != null) {
                    _tmp = _type.getValue();
                } else {
                    _tmp = null;
                }
                if (_tmp == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, _tmp);
                }
                // Same scheme as the type for column 4: the activity is stored as its getValue()
                // string, and NULL when absent.
                final ActivityType _activity = track.getActivity();
                Objects.requireNonNull(converters);
                String _tmp_1 = null;
                if (_activity != null) {
                    _tmp_1 = _activity.getValue();
                }
                if (_tmp_1 == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, _tmp_1);
                }
                if (track.getNotes() == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, track.getNotes());
                }
                if (track.getRouteId() == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, track.getRouteId());
                }
                // Dates pass through converters.dateToTimestamp. A null Long binds NULL; otherwise
                // the Long is stored as an integer in column 7. The same steps write endTimestamp
                // in column 8 and createdAt through locallyModifiedAt in columns 29 to 33.
                Long _tmp_2 = converters.dateToTimestamp(track.getStartTimestamp());
                if (_tmp_2 == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindLong(7, _tmp_2);
                }
                Long _tmp_3 = converters.dateToTimestamp(track.getEndTimestamp());
                if (_tmp_3 == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindLong(8, _tmp_3);
                }
                if (track.getPolylines() == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindString(9, track.getPolylines());
                }
                if (track.getLatitude() == null) {
                    statement.bindNull(10);
                } else {
                    statement.bindDouble(10, track.getLatitude());
                }
                if (track.getLongitude() == null) {
                    statement.bindNull(11);
                } else {
                    statement.bindDouble(11, track.getLongitude());
                }
                // Columns 12 to 23 come from primitive double getters, so they are bound without a
                // null check and are never NULL in rows written here.
                statement.bindDouble(12, track.getDistance());
                statement.bindDouble(13, track.getDuration());
                statement.bindDouble(14, track.getMovingDuration());
                statement.bindDouble(15, track.getTopSpeed());
                statement.bindDouble(16, track.getMedianSpeed());
                statement.bindDouble(17, track.getMedianCadence());
                statement.bindDouble(18, track.getAscent());
                statement.bindDouble(19, track.getAscentDistance());
                statement.bindDouble(20, track.getAscentDuration());
                statement.bindDouble(21, track.getDescent());
                statement.bindDouble(22, track.getDescentDistance());
                statement.bindDouble(23, track.getDescentDuration());
                if (track.getSegments() == null) {
                    statement.bindNull(24);
                } else {
                    statement.bindString(24, track.getSegments());
                }
                statement.bindLong(25, track.getProcessingVersion());
                // The boolean is stored as the integer 1 or 0; getUnsynced reads any nonzero value
                // back as true.
                statement.bindLong(26, (long) (track.isUserEntered() ? 1 : 0));
                if (track.getRawDataRemoteUrl() == null) {
                    statement.bindNull(27);
                } else {
                    statement.bindString(27, track.getRawDataRemoteUrl());
                }
                if (track.getUserId() == null) {
                    statement.bindNull(28);
                } else {
                    statement.bindString(28, track.getUserId());
                }
                Long _tmp_4 = converters.dateToTimestamp(track.getCreatedAt());
                if (_tmp_4 == null) {
                    statement.bindNull(29);
                } else {
                    statement.bindLong(29, _tmp_4);
                }
                Long _tmp_5 = converters.dateToTimestamp(track.getUpdatedAt());
                if (_tmp_5 == null) {
                    statement.bindNull(30);
                } else {
                    statement.bindLong(30, _tmp_5);
                }
                Long _tmp_6 = converters.dateToTimestamp(track.getDeletedAt());
                if (_tmp_6 == null) {
                    statement.bindNull(31);
                } else {
                    statement.bindLong(31, _tmp_6);
                }
                Long _tmp_7 = converters.dateToTimestamp(track.getAcceptedAt());
                if (_tmp_7 == null) {
                    statement.bindNull(32);
                } else {
                    statement.bindLong(32, _tmp_7);
                }
                Long _tmp_8 = converters.dateToTimestamp(track.getLocallyModifiedAt());
                if (_tmp_8 == null) {
                    statement.bindNull(33);
                } else {
                    statement.bindLong(33, _tmp_8);
                }
                // An absent Place writes NULL into all five place columns 34 to 38. A present
                // Place writes each part separately, so a Place whose five parts are all null is
                // stored exactly like a missing one, and getUnsynced reads it back as a null
                // Place.
                final Place _tmp_9 = track.getPlace();
                if (_tmp_9 != null) {
                    if (_tmp_9.getStreet() == null) {
                        statement.bindNull(34);
                    } else {
                        statement.bindString(34, _tmp_9.getStreet());
                    }
                    if (_tmp_9.getSublocality() == null) {
                        statement.bindNull(35);
                    } else {
                        statement.bindString(35, _tmp_9.getSublocality());
                    }
                    if (_tmp_9.getLocality() == null) {
                        statement.bindNull(36);
                    } else {
                        statement.bindString(36, _tmp_9.getLocality());
                    }
                    if (_tmp_9.getAdmin() == null) {
                        statement.bindNull(37);
                    } else {
                        statement.bindString(37, _tmp_9.getAdmin());
                    }
                    if (_tmp_9.getCountry() == null) {
                        statement.bindNull(38);
                    } else {
                        statement.bindString(38, _tmp_9.getCountry());
                    }
                } else {
                    statement.bindNull(34);
                    statement.bindNull(35);
                    statement.bindNull(36);
                    statement.bindNull(37);
                    statement.bindNull(38);
                }
                // Metadata follows the Place scheme across columns 39 to 45: a null DeviceMetadata
                // and one whose seven parts are all null produce the same row, and both are read
                // back as null.
                final DeviceMetadata _tmp_10 = track.getMetadata();
                if (_tmp_10 != null) {
                    if (_tmp_10.getDevice() == null) {
                        statement.bindNull(39);
                    } else {
                        statement.bindString(39, _tmp_10.getDevice());
                    }
                    if (_tmp_10.getAppId() == null) {
                        statement.bindNull(40);
                    } else {
                        statement.bindString(40, _tmp_10.getAppId());
                    }
                    if (_tmp_10.getAppVersion() == null) {
                        statement.bindNull(41);
                    } else {
                        statement.bindString(41, _tmp_10.getAppVersion());
                    }
                    if (_tmp_10.getPlatform() == null) {
                        statement.bindNull(42);
                    } else {
                        statement.bindString(42, _tmp_10.getPlatform());
                    }
                    if (_tmp_10.getPlatformVersion() == null) {
                        statement.bindNull(43);
                    } else {
                        statement.bindString(43, _tmp_10.getPlatformVersion());
                    }
                    if (_tmp_10.getTimezone() == null) {
                        statement.bindNull(44);
                    } else {
                        statement.bindString(44, _tmp_10.getTimezone());
                    }
                    if (_tmp_10.getLocale() == null) {
                        statement.bindNull(45);
                    } else {
                        statement.bindString(45, _tmp_10.getLocale());
                    }
                } else {
                    statement.bindNull(39);
                    statement.bindNull(40);
                    statement.bindNull(41);
                    statement.bindNull(42);
                    statement.bindNull(43);
                    statement.bindNull(44);
                    statement.bindNull(45);
                }
            }

            @Override
            public String createQuery() {
                // With OR REPLACE, a row that clashes on a unique or primary key is deleted and
                // this one is inserted in its place, so a repeated track replaces every stored
                // column, including those whose new values are NULL, instead of failing. The 45
                // placeholders match the column list and the bind indices above one to one.
                return "INSERT OR REPLACE INTO `tracks` (`id`,`title`,`type`,`activity`,`notes`,`routeId`,`startTimestamp`,`endTimestamp`,`polylines`,`latitude`,`longitude`,`distance`,`duration`,`movingDuration`,`topSpeed`,`medianSpeed`,`medianCadence`,`ascent`,`ascentDistance`,`ascentDuration`,`descent`,`descentDistance`,`descentDuration`,`segments`,`processingVersion`,`isUserEntered`,`rawDataRemoteUrl`,`userId`,`createdAt`,`updatedAt`,`deletedAt`,`acceptedAt`,`locallyModifiedAt`,`placestreet`,`placesublocality`,`placelocality`,`placeadmin`,`placecountry`,`metadatadevice`,`metadataappId`,`metadataappVersion`,`metadataplatform`,`metadataplatformVersion`,`metadatatimezone`,`metadatalocale`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }
        };
        // Binds only the id into the single placeholder. A null id binds NULL, and because id =
        // NULL is never true in SQL, such a delete removes no rows.
        this.deleteAdapter = new EntityDeletionOrUpdateAdapter<DatabaseTrack>(database) {
            @Override
            public void bind(SupportSQLiteStatement statement, DatabaseTrack track) {
                if (track.getId() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, track.getId());
                }
            }

            @Override
            public String createQuery() {
                return "DELETE FROM `tracks` WHERE `id` = ?";
            }
        };
        // Deletes every row of tracks with no WHERE clause and no parameters, so nothing has to be
        // bound before the statement runs.
        this.deleteAllQuery = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM tracks";
            }
        };
    }

    @Override
    public Object deleteAll(kotlin.coroutines.Continuation<? super Unit> $completion) {
        // Unit.INSTANCE is returned only after database.setTransactionSuccessful() has run. If the delete throws, setTransactionSuccessful() is
        // skipped, but both finally calls still run, in the order shown.
        return CoroutinesRoom.execute(this.database, true, () -> {
            // The shared statement is borrowed inside the coroutine block and handed back in the
            // finally block after the transaction ends, so each call holds the one statement only
            // while it runs.
            final SupportSQLiteStatement _stmt = deleteAllQuery.acquire();
            database.beginTransaction();
            try {
                _stmt.executeUpdateDelete();
                database.setTransactionSuccessful();
                return Unit.INSTANCE;
            } finally {
                database.endTransaction();
                deleteAllQuery.release(_stmt);
            }
        }, $completion);
    }

    /**
     * Counts rows whose locallyModifiedAt is set, the same filter getUnsynced uses, so the count
     * tracks the length of that list. The LiveData reruns the callable whenever Room reports a
     * change to tracks.
     */
    @Override
    public LiveData<Integer> getUnsyncedCount() {
        // The query is acquired once and reused for every rerun of the callable, which is why it
        // is released in finalize rather than after each run.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT count(*) FROM tracks WHERE locallyModifiedAt IS NOT NULL", 0);
        return this.database.getInvalidationTracker().createLiveData(new String[]{"tracks"}, false, new Callable<Integer>() {
            @Override
            public Integer call() {
                final Cursor _cursor = DBUtil.query(database, _statement, false, null);
                try {
                    Integer _result = null;
                    // count(*) always yields exactly one row, so moveToFirst normally succeeds;
                    // the null branches make the method return null rather than throw if no row or
                    // a NULL value comes back.
                    if (_cursor.moveToFirst()) {
                        final Integer _tmp;
                        if (_cursor.isNull(0)) {
                            _tmp = null;
                        } else {
                            _tmp = _cursor.getInt(0);
                        }
                        _result = _tmp;
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            // Runs when the callable is garbage collected and returns the query to Room's pool; no
            // other code path releases this query.
            @Override
            protected void finalize() {
                _statement.release();
            }
        });
    }

    /**
     * Filters by user, not by route: it returns tracks not soft-deleted (deletedAt IS NULL) that
     * belong to userId or to no user, newest startTimestamp first.
     */
    @Override
    public PagingSource<Integer, DatabaseTrack> getPagingSourceByRoute(String userId) {
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM tracks WHERE deletedAt IS NULL AND (userId = ? OR userId IS NULL) ORDER BY startTimestamp DESC", 1);
        // With a null userId the clause userId = NULL is never true in SQL, so only rows whose
        // userId IS NULL come back. With "u1", rows owned by u1 and rows with no owner both match.
        if (userId == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, userId);
        }
        // The factory's create builds a RouteCursorMapper over the bound statement and the tracks
        // table name; asPagingSourceFactory().invoke() then produces a single PagingSource for the
        // caller.
        return (PagingSource) ((SuspendingPagingSourceFactory) new RouteDaoImpl.TracksDataSourceFactory(this) {
            @Override
            public androidx.paging.DataSource create() {
                return new com.pelnerix.footpath.database.RouteCursorMapper(this, database, _statement, false, false, "tracks");
            }
        }.asPagingSourceFactory()).invoke();
    }

    /**
     * Returns every track with a pending local change, meaning locallyModifiedAt is set, including
     * soft-deleted ones, because deletedAt is not filtered here. This is a one-shot read, so the
     * cursor and the query are both released in the finally block on every exit path.
     */
    @Override
    public Object getUnsynced(kotlin.coroutines.Continuation<? super List<DatabaseTrack>> $completion) {
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM tracks WHERE locallyModifiedAt IS NOT NULL", 0);
        final CancellationSignal _cancellationSignal = new CancellationSignal();
        return CoroutinesRoom.execute(database, false, _cancellationSignal, () -> {
            final Cursor _cursor = DBUtil.query(database, _statement, false, null);
            try {
                // Column positions are looked up by name once, before the loop.
                // getColumnIndexOrThrow fails at once if any of these 45 names is missing from the
                // result, so a renamed column must be renamed here too.
                final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
                final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
                final int _cursorIndexOfActivity = CursorUtil.getColumnIndexOrThrow(_cursor, "activity");
                final int _cursorIndexOfNotes = CursorUtil.getColumnIndexOrThrow(_cursor, "notes");
                final int _cursorIndexOfRouteId = CursorUtil.getColumnIndexOrThrow(_cursor, "routeId");
                final int _cursorIndexOfStartTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "startTimestamp");
                final int _cursorIndexOfEndTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "endTimestamp");
                final int _cursorIndexOfPolylines = CursorUtil.getColumnIndexOrThrow(_cursor, "polylines");
                final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
                final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
                final int _cursorIndexOfDistance = CursorUtil.getColumnIndexOrThrow(_cursor, "distance");
                final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
                final int _cursorIndexOfMovingDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "movingDuration");
                final int _cursorIndexOfTopSpeed = CursorUtil.getColumnIndexOrThrow(_cursor, "topSpeed");
                final int _cursorIndexOfMedianSpeed = CursorUtil.getColumnIndexOrThrow(_cursor, "medianSpeed");
                final int _cursorIndexOfMedianCadence = CursorUtil.getColumnIndexOrThrow(_cursor, "medianCadence");
                final int _cursorIndexOfAscent = CursorUtil.getColumnIndexOrThrow(_cursor, "ascent");
                final int _cursorIndexOfAscentDistance = CursorUtil.getColumnIndexOrThrow(_cursor, "ascentDistance");
                final int _cursorIndexOfAscentDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "ascentDuration");
                final int _cursorIndexOfDescent = CursorUtil.getColumnIndexOrThrow(_cursor, "descent");
                final int _cursorIndexOfDescentDistance = CursorUtil.getColumnIndexOrThrow(_cursor, "descentDistance");
                final int _cursorIndexOfDescentDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "descentDuration");
                final int _cursorIndexOfSegments = CursorUtil.getColumnIndexOrThrow(_cursor, "segments");
                final int _cursorIndexOfProcessingVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "processingVersion");
                final int _cursorIndexOfIsUserEntered = CursorUtil.getColumnIndexOrThrow(_cursor, "isUserEntered");
                final int _cursorIndexOfRawDataRemoteUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "rawDataRemoteUrl");
                final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
                final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
                final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
                final int _cursorIndexOfDeletedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "deletedAt");
                final int _cursorIndexOfAcceptedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "acceptedAt");
                final int _cursorIndexOfLocallyModifiedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "locallyModifiedAt");
                final int _cursorIndexOfStreet = CursorUtil.getColumnIndexOrThrow(_cursor, "placestreet");
                final int _cursorIndexOfSublocality = CursorUtil.getColumnIndexOrThrow(_cursor, "placesublocality");
                final int _cursorIndexOfLocality = CursorUtil.getColumnIndexOrThrow(_cursor, "placelocality");
                final int _cursorIndexOfAdmin = CursorUtil.getColumnIndexOrThrow(_cursor, "placeadmin");
                final int _cursorIndexOfCountry = CursorUtil.getColumnIndexOrThrow(_cursor, "placecountry");
                final int _cursorIndexOfDevice = CursorUtil.getColumnIndexOrThrow(_cursor, "metadatadevice");
                final int _cursorIndexOfAppId = CursorUtil.getColumnIndexOrThrow(_cursor, "metadataappId");
                final int _cursorIndexOfAppVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "metadataappVersion");
                final int _cursorIndexOfPlatform = CursorUtil.getColumnIndexOrThrow(_cursor, "metadataplatform");
                final int _cursorIndexOfPlatformVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "metadataplatformVersion");
                final int _cursorIndexOfTimezone = CursorUtil.getColumnIndexOrThrow(_cursor, "metadatatimezone");
                final int _cursorIndexOfLocale = CursorUtil.getColumnIndexOrThrow(_cursor, "metadatalocale");
                // The list is presized to the cursor's row count; no matching rows give an empty
                // list, never null.
                final List<DatabaseTrack> _result = new ArrayList<DatabaseTrack>(_cursor.getCount());
                while(_cursor.moveToNext()) {
                    final String _tmpId;
                    if (_cursor.isNull(_cursorIndexOfId)) {
                        _tmpId = null;
                    } else {
                        _tmpId = _cursor.getString(_cursorIndexOfId);
                    }
                    final String _tmpTitle;
                    if (_cursor.isNull(_cursorIndexOfTitle)) {
                        _tmpTitle = null;
                    } else {
                        _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
                    }
                    final RouteType _tmpType;
                    final String _tmp;
                    if (_cursor.isNull(_cursorIndexOfType)) {
                        _tmp = null;
                    } else {
                        _tmp = _cursor.getString(_cursorIndexOfType);
                    }
                    // A NULL type column hands null to converters.toRouteType, and what comes back
                    // for null or for an unknown string is left entirely to the converter.
                    _tmpType = converters.toRouteType(_tmp);
                    final ActivityType _tmpActivity;
                    final String _tmp_1;
                    if (_cursor.isNull(_cursorIndexOfActivity)) {
                        _tmp_1 = null;
                    } else {
                        _tmp_1 = _cursor.getString(_cursorIndexOfActivity);
                    }
                    _tmpActivity = converters.toActivityType(_tmp_1);
                    final String _tmpNotes;
                    if (_cursor.isNull(_cursorIndexOfNotes)) {
                        _tmpNotes = null;
                    } else {
                        _tmpNotes = _cursor.getString(_cursorIndexOfNotes);
                    }
                    final String _tmpRouteId;
                    if (_cursor.isNull(_cursorIndexOfRouteId)) {
                        _tmpRouteId = null;
                    } else {
                        _tmpRouteId = _cursor.getString(_cursorIndexOfRouteId);
                    }
                    final Date _tmpStartTimestamp;
                    final Long _tmp_2;
                    if (_cursor.isNull(_cursorIndexOfStartTimestamp)) {
                        _tmp_2 = null;
                    } else {
                        _tmp_2 = _cursor.getLong(_cursorIndexOfStartTimestamp);
                    }
                    // Timestamps are read as Long, left null for NULL columns, and turned back
                    // into Date by the same converter the insert used, so both directions agree on
                    // the stored form.
                    _tmpStartTimestamp = converters.timestampToDate(_tmp_2);
                    final Date _tmpEndTimestamp;
                    final Long _tmp_3;
                    if (_cursor.isNull(_cursorIndexOfEndTimestamp)) {
                        _tmp_3 = null;
                    } else {
                        _tmp_3 = _cursor.getLong(_cursorIndexOfEndTimestamp);
                    }
                    _tmpEndTimestamp = converters.timestampToDate(_tmp_3);
                    final String _tmpPolylines;
                    if (_cursor.isNull(_cursorIndexOfPolylines)) {
                        _tmpPolylines = null;
                    } else {
                        _tmpPolylines = _cursor.getString(_cursorIndexOfPolylines);
                    }
                    final Double _tmpLatitude;
                    if (_cursor.isNull(_cursorIndexOfLatitude)) {
                        _tmpLatitude = null;
                    } else {
                        _tmpLatitude = _cursor.getDouble(_cursorIndexOfLatitude);
                    }
                    final Double _tmpLongitude;
                    if (_cursor.isNull(_cursorIndexOfLongitude)) {
                        _tmpLongitude = null;
                    } else {
                        _tmpLongitude = _cursor.getDouble(_cursorIndexOfLongitude);
                    }
                    // These twelve columns map to primitive doubles and are read without a null
                    // check, matching the insert, which binds them unconditionally.
                    final double _tmpDistance;
                    _tmpDistance = _cursor.getDouble(_cursorIndexOfDistance);
                    final double _tmpDuration;
                    _tmpDuration = _cursor.getDouble(_cursorIndexOfDuration);
                    final double _tmpMovingDuration;
                    _tmpMovingDuration = _cursor.getDouble(_cursorIndexOfMovingDuration);
                    final double _tmpTopSpeed;
                    _tmpTopSpeed = _cursor.getDouble(_cursorIndexOfTopSpeed);
                    final double _tmpMedianSpeed;
                    _tmpMedianSpeed = _cursor.getDouble(_cursorIndexOfMedianSpeed);
                    final double _tmpMedianCadence;
                    _tmpMedianCadence = _cursor.getDouble(_cursorIndexOfMedianCadence);
                    final double _tmpAscent;
                    _tmpAscent = _cursor.getDouble(_cursorIndexOfAscent);
                    final double _tmpAscentDistance;
                    _tmpAscentDistance = _cursor.getDouble(_cursorIndexOfAscentDistance);
                    final double _tmpAscentDuration;
                    _tmpAscentDuration = _cursor.getDouble(_cursorIndexOfAscentDuration);
                    final double _tmpDescent;
                    _tmpDescent = _cursor.getDouble(_cursorIndexOfDescent);
                    final double _tmpDescentDistance;
                    _tmpDescentDistance = _cursor.getDouble(_cursorIndexOfDescentDistance);
                    final double _tmpDescentDuration;
                    _tmpDescentDuration = _cursor.getDouble(_cursorIndexOfDescentDuration);
                    final String _tmpSegments;
                    if (_cursor.isNull(_cursorIndexOfSegments)) {
                        _tmpSegments = null;
                    } else {
                        _tmpSegments = _cursor.getString(_cursorIndexOfSegments);
                    }
                    final int _tmpProcessingVersion;
                    _tmpProcessingVersion = _cursor.getInt(_cursorIndexOfProcessingVersion);
                    final boolean _tmpIsUserEntered;
                    final int _tmp_4;
                    _tmp_4 = _cursor.getInt(_cursorIndexOfIsUserEntered);
                    // Any nonzero stored value reads as true: 1 gives true and 0 gives false,
                    // matching the 1 or 0 the insert writes.
                    _tmpIsUserEntered = _tmp_4 != 0;
                    final String _tmpRawDataRemoteUrl;
                    if (_cursor.isNull(_cursorIndexOfRawDataRemoteUrl)) {
                        _tmpRawDataRemoteUrl = null;
                    } else {
                        _tmpRawDataRemoteUrl = _cursor.getString(_cursorIndexOfRawDataRemoteUrl);
                    }
                    final String _tmpUserId;
                    if (_cursor.isNull(_cursorIndexOfUserId)) {
                        _tmpUserId = null;
                    } else {
                        _tmpUserId = _cursor.getString(_cursorIndexOfUserId);
                    }
                    final Date _tmpCreatedAt;
                    final Long _tmp_5;
                    if (_cursor.isNull(_cursorIndexOfCreatedAt)) {
                        _tmp_5 = null;
                    } else {
                        _tmp_5 = _cursor.getLong(_cursorIndexOfCreatedAt);
                    }
                    _tmpCreatedAt = converters.timestampToDate(_tmp_5);
                    final Date _tmpUpdatedAt;
                    final Long _tmp_6;
                    if (_cursor.isNull(_cursorIndexOfUpdatedAt)) {
                        _tmp_6 = null;
                    } else {
                        _tmp_6 = _cursor.getLong(_cursorIndexOfUpdatedAt);
                    }
                    _tmpUpdatedAt = converters.timestampToDate(_tmp_6);
                    final Date _tmpDeletedAt;
                    final Long _tmp_7;
                    if (_cursor.isNull(_cursorIndexOfDeletedAt)) {
                        _tmp_7 = null;
                    } else {
                        _tmp_7 = _cursor.getLong(_cursorIndexOfDeletedAt);
                    }
                    _tmpDeletedAt = converters.timestampToDate(_tmp_7);
                    final Date _tmpAcceptedAt;
                    final Long _tmp_8;
                    if (_cursor.isNull(_cursorIndexOfAcceptedAt)) {
                        _tmp_8 = null;
                    } else {
                        _tmp_8 = _cursor.getLong(_cursorIndexOfAcceptedAt);
                    }
                    _tmpAcceptedAt = converters.timestampToDate(_tmp_8);
                    final Date _tmpLocallyModifiedAt;
                    final Long _tmp_9;
                    if (_cursor.isNull(_cursorIndexOfLocallyModifiedAt)) {
                        _tmp_9 = null;
                    } else {
                        _tmp_9 = _cursor.getLong(_cursorIndexOfLocallyModifiedAt);
                    }
                    _tmpLocallyModifiedAt = converters.timestampToDate(_tmp_9);
                    final Place _tmpPlace;
                    // A Place is built only if at least one of its five columns is non-NULL. For
                    // example, a row with only placecountry set yields a Place with four null
                    // parts and that country, while five NULLs give a null Place.
                    if (!(_cursor.isNull(_cursorIndexOfStreet) && _cursor.isNull(_cursorIndexOfSublocality) && _cursor.isNull(_cursorIndexOfLocality) && _cursor.isNull(_cursorIndexOfAdmin) && _cursor.isNull(_cursorIndexOfCountry))) {
                        final String _tmpStreet;
                        if (_cursor.isNull(_cursorIndexOfStreet)) {
                            _tmpStreet = null;
                        } else {
                            _tmpStreet = _cursor.getString(_cursorIndexOfStreet);
                        }
                        final String _tmpSublocality;
                        if (_cursor.isNull(_cursorIndexOfSublocality)) {
                            _tmpSublocality = null;
                        } else {
                            _tmpSublocality = _cursor.getString(_cursorIndexOfSublocality);
                        }
                        final String _tmpLocality;
                        if (_cursor.isNull(_cursorIndexOfLocality)) {
                            _tmpLocality = null;
                        } else {
                            _tmpLocality = _cursor.getString(_cursorIndexOfLocality);
                        }
                        final String _tmpAdmin;
                        if (_cursor.isNull(_cursorIndexOfAdmin)) {
                            _tmpAdmin = null;
                        } else {
                            _tmpAdmin = _cursor.getString(_cursorIndexOfAdmin);
                        }
                        final String _tmpCountry;
                        if (_cursor.isNull(_cursorIndexOfCountry)) {
                            _tmpCountry = null;
                        } else {
                            _tmpCountry = _cursor.getString(_cursorIndexOfCountry);
                        }
                        _tmpPlace = new Place(_tmpStreet, _tmpSublocality, _tmpLocality, _tmpAdmin, _tmpCountry);
                    } else {
                        _tmpPlace = null;
                    }
                    final DeviceMetadata _tmpMetadata;
                    // The same rule applies to metadata: any one of the seven metadata columns
                    // being non-NULL creates a DeviceMetadata; otherwise the field is null.
                    if (!(_cursor.isNull(_cursorIndexOfDevice) && _cursor.isNull(_cursorIndexOfAppId) && _cursor.isNull(_cursorIndexOfAppVersion) && _cursor.isNull(_cursorIndexOfPlatform) && _cursor.isNull(_cursorIndexOfPlatformVersion) && _cursor.isNull(_cursorIndexOfTimezone) && _cursor.isNull(_cursorIndexOfLocale))) {
                        final String _tmpDevice;
                        if (_cursor.isNull(_cursorIndexOfDevice)) {
                            _tmpDevice = null;
                        } else {
                            _tmpDevice = _cursor.getString(_cursorIndexOfDevice);
                        }
                        final String _tmpAppId;
                        if (_cursor.isNull(_cursorIndexOfAppId)) {
                            _tmpAppId = null;
                        } else {
                            _tmpAppId = _cursor.getString(_cursorIndexOfAppId);
                        }
                        final String _tmpAppVersion;
                        if (_cursor.isNull(_cursorIndexOfAppVersion)) {
                            _tmpAppVersion = null;
                        } else {
                            _tmpAppVersion = _cursor.getString(_cursorIndexOfAppVersion);
                        }
                        final String _tmpPlatform;
                        if (_cursor.isNull(_cursorIndexOfPlatform)) {
                            _tmpPlatform = null;
                        } else {
                            _tmpPlatform = _cursor.getString(_cursorIndexOfPlatform);
                        }
                        final String _tmpPlatformVersion;
                        if (_cursor.isNull(_cursorIndexOfPlatformVersion)) {
                            _tmpPlatformVersion = null;
                        } else {
                            _tmpPlatformVersion = _cursor.getString(_cursorIndexOfPlatformVersion);
                        }
                        final String _tmpTimezone;
                        if (_cursor.isNull(_cursorIndexOfTimezone)) {
                            _tmpTimezone = null;
                        } else {
                            _tmpTimezone = _cursor.getString(_cursorIndexOfTimezone);
                        }
                        final String _tmpLocale;
                        if (_cursor.isNull(_cursorIndexOfLocale)) {
                            _tmpLocale = null;
                        } else {
                            _tmpLocale = _cursor.getString(_cursorIndexOfLocale);
                        }
                        _tmpMetadata = new DeviceMetadata(_tmpDevice, _tmpAppId, _tmpAppVersion, _tmpPlatform, _tmpPlatformVersion, _tmpTimezone, _tmpLocale);
                    } else {
                        _tmpMetadata = null;
                    }
                    // The constructor takes place and metadata right after segments and before
                    // processingVersion, which differs from the table's column order. The
                    // arguments here must follow the DatabaseTrack constructor, not the column
                    // list.
                    final DatabaseTrack _item = new DatabaseTrack(_tmpId, _tmpTitle, _tmpType, _tmpActivity, _tmpNotes, _tmpRouteId, _tmpStartTimestamp, _tmpEndTimestamp, _tmpPolylines, _tmpLatitude, _tmpLongitude, _tmpDistance, _tmpDuration, _tmpMovingDuration, _tmpTopSpeed, _tmpMedianSpeed, _tmpMedianCadence, _tmpAscent, _tmpAscentDistance, _tmpAscentDuration, _tmpDescent, _tmpDescentDistance, _tmpDescentDuration, _tmpSegments, _tmpPlace, _tmpMetadata, _tmpProcessingVersion, _tmpIsUserEntered, _tmpRawDataRemoteUrl, _tmpUserId, _tmpCreatedAt, _tmpUpdatedAt, _tmpDeletedAt, _tmpAcceptedAt, _tmpLocallyModifiedAt);
                    _result.add(_item);
                }
                return _result;
            } finally {
                // The cursor is closed and the query released here, unlike in the LiveData
                // methods, which keep their query for later reruns.
                _cursor.close();
                _statement.release();
            }
        }, $completion);
    }

    /**
     * Writes all given tracks in one transaction, so a failure partway through rolls back the rows
     * already written in that call. An empty array writes nothing but still commits.
     */
    @Override
    public Object insertAll(DatabaseTrack[] tracks, kotlin.coroutines.Continuation<? super Unit> $completion) {
        return CoroutinesRoom.execute(this.database, true, () -> {
            database.beginTransaction();
            try {
                // The whole array is written between database.beginTransaction() and database.endTransaction(). Unit.INSTANCE is
                // returned only after database.setTransactionSuccessful() runs, and if any track fails, setTransactionSuccessful() is skipped.
                insertAdapter.insert(tracks);
                database.setTransactionSuccessful();
                return Unit.INSTANCE;
            } finally {
                database.endTransaction();
            }
        }, $completion);
    }

    /**
     * Removes the row matching the track's id inside a transaction; the track's other fields are
     * ignored. An id with no matching row deletes nothing and raises no error, and the
     * affected-row count from handle is discarded.
     */
    @Override
    public Object delete(DatabaseTrack track, kotlin.coroutines.Continuation<? super Unit> $completion) {
        return CoroutinesRoom.execute(this.database, true, () -> {
            database.beginTransaction();
            try {
                deleteAdapter.handle(track);
                database.setTransactionSuccessful();
                return Unit.INSTANCE;
            } finally {
                database.endTransaction();
            }
        }, $completion);
    }

    /**
     * Live list of start-time and distance pairs for the same rows the paging source shows, but in
     * no defined order, because this query has no ORDER BY.
     */
    @Override
    public LiveData<List<DatabaseTrackDateDistance>> getSummaries(String userId) {
        // startTimestamp is aliased to date so the column lookup below can find it under that
        // name.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT startTimestamp AS date, distance FROM tracks WHERE deletedAt IS NULL AND (userId = ? OR userId IS NULL) ", 1);
        // The user filter binds exactly as in the paging query: a null userId matches only rows
        // with no owner.
        if (userId == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, userId);
        }
        // Recomputed on every change to tracks; the single query is held for all reruns and
        // released only in finalize.
        return this.database.getInvalidationTracker().createLiveData(new String[]{"tracks"}, false, new Callable<List<DatabaseTrackDateDistance>>() {
            @Override
            public List<DatabaseTrackDateDistance> call() {
                final Cursor _cursor = DBUtil.query(database, _statement, false, null);
                try {
                    final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
                    final int _cursorIndexOfDistance = CursorUtil.getColumnIndexOrThrow(_cursor, "distance");
                    final List<DatabaseTrackDateDistance> _result = new ArrayList<DatabaseTrackDateDistance>(_cursor.getCount());
                    while(_cursor.moveToNext()) {
                        final Date _tmpDate;
                        final Long _tmp;
                        if (_cursor.isNull(_cursorIndexOfDate)) {
                            _tmp = null;
                        } else {
                            _tmp = _cursor.getLong(_cursorIndexOfDate);
                        }
                        // A NULL startTimestamp passes null to the converter, so each item's date
                        // is whatever the converter returns for null.
                        _tmpDate = converters.timestampToDate(_tmp);
                        final double _tmpDistance;
                        _tmpDistance = _cursor.getDouble(_cursorIndexOfDistance);
                        final DatabaseTrackDateDistance _item = new DatabaseTrackDateDistance(_tmpDate, _tmpDistance);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            // Returns the shared query to Room's pool once the callable is collected, so it must
            // not be used after that point.
            @Override
            protected void finalize() {
                _statement.release();
            }
        });
    }
}
