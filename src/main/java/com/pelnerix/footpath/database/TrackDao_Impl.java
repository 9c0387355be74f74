package com.pelnerix.footpath.database;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.lifecycle.LiveData;
import androidx.preference.m;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.F.b;

import com.pelnerix.footpath.models.ActivityType;
import com.pelnerix.footpath.models.DeviceMetadata;
import com.pelnerix.footpath.models.Place;
import com.pelnerix.footpath.models.RouteType;

import f.p.h0;
import f.p.y0;
import f.s.a.f_2;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;

import kotlin.Unit;

/**
 * Implements TrackDao over the tracks table. Writes bind each column by its position in the INSERT
 * column list, while reads look columns up by name. A new column must therefore be added to the
 * INSERT text, given the next bind index, and read by the same name in getAll.
 */
public final class TrackDao_Impl implements TrackDao {
    private final RoomDatabase database;
    private final EntityInsertionAdapter<DatabaseTrack> insertAdapter;
    final TypeConverters converters = new TypeConverters();
    private final EntityDeletionOrUpdateAdapter<DatabaseTrack> deleteAdapter;
    private final SharedSQLiteStatement deleteAllQuery;

    public TrackDao_Impl(RoomDatabase database) {
        this.database = database;
        this.insertAdapter = new EntityInsertionAdapter<DatabaseTrack>(database) {
            @Override
            public void d(f_2 statement, DatabaseTrack track) {
                if (track.getId() == null) {
                    statement.M(1);
                } else {
                    statement.y(1, track.getId());
                }
                if (track.getTitle() == null) {
                    statement.M(2);
                } else {
                    statement.y(2, track.getTitle());
                }
                // Enum columns hold the getValue() string, not the ordinal. Reads map it back
                // through converters.toRouteType and converters.toActivityType. Changing a value
                // string leaves existing rows holding the old text.
                final RouteType _type = track.getType();
                Objects.requireNonNull(converters);
                final String _tmp;
                if (_type != null) {
                    _tmp = _type.getValue();
                } else {
                    _tmp = null;
                }
                if (_tmp == null) {
                    statement.M(3);
                } else {
                    statement.y(3, _tmp);
                }
                final ActivityType _activity = track.getActivity();
                Objects.requireNonNull(converters);
                String _tmp_1 = null;
                if (_activity != null) {
                    _tmp_1 = _activity.getValue();
                }
                if (_tmp_1 == null) {
                    statement.M(4);
                } else {
                    statement.y(4, _tmp_1);
                }
                if (track.getNotes() == null) {
                    statement.M(5);
                } else {
                    statement.y(5, track.getNotes());
                }
                if (track.getRouteId() == null) {
                    statement.M(6);
                } else {
                    statement.y(6, track.getRouteId());
                }
                // Dates pass through converters.dateToTimestamp. A null Long from it takes the
                // same branch as a null field, and the same holds for the other four dates in 29
                // to 33.
                Long _tmp_2 = converters.dateToTimestamp(track.getStartTimestamp());
                if (_tmp_2 == null) {
                    statement.M(7);
                } else {
                    statement.o0(7, _tmp_2);
                }
                Long _tmp_3 = converters.dateToTimestamp(track.getEndTimestamp());
                if (_tmp_3 == null) {
                    statement.M(8);
                } else {
                    statement.o0(8, _tmp_3);
                }
                if (track.getPolylines() == null) {
                    statement.M(9);
                } else {
                    statement.y(9, track.getPolylines());
                }
                if (track.getLatitude() == null) {
                    statement.M(10);
                } else {
                    statement.P(10, track.getLatitude());
                }
                if (track.getLongitude() == null) {
                    statement.M(11);
                } else {
                    statement.P(11, track.getLongitude());
                }
                // Columns 12 to 23 come from primitive getters, so there is no null branch. getAll
                // likewise reads them with getDouble and no isNull check.
                statement.P(12, track.getDistance());
                statement.P(13, track.getDuration());
                statement.P(14, track.getMovingDuration());
                statement.P(15, track.getTopSpeed());
                statement.P(16, track.getMedianSpeed());
                statement.P(17, track.getMedianCadence());
                statement.P(18, track.getAscent());
                statement.P(19, track.getAscentDistance());
                statement.P(20, track.getAscentDuration());
                statement.P(21, track.getDescent());
                statement.P(22, track.getDescentDistance());
                statement.P(23, track.getDescentDuration());
                if (track.getSegments() == null) {
                    statement.M(24);
                } else {
                    statement.y(24, track.getSegments());
                }
                // processingVersion is bound as a long here but read back in getAll with getInt.
                statement.o0(25, track.getProcessingVersion());
                // The boolean is written as 1 or 0. getAll treats any non-zero value as true.
                statement.o0(26, (long) (track.isUserEntered() ? 1 : 0));
                if (track.getRawDataRemoteUrl() == null) {
                    statement.M(27);
                } else {
                    statement.y(27, track.getRawDataRemoteUrl());
                }
                if (track.getUserId() == null) {
                    statement.M(28);
                } else {
                    statement.y(28, track.getUserId());
                }
                Long _tmp_4 = converters.dateToTimestamp(track.getCreatedAt());
                if (_tmp_4 == null) {
                    statement.M(29);
                } else {
                    statement.o0(29, _tmp_4);
                }
                Long _tmp_5 = converters.dateToTimestamp(track.getUpdatedAt());
                if (_tmp_5 == null) {
                    statement.M(30);
                } else {
                    statement.o0(30, _tmp_5);
                }
                Long _tmp_6 = converters.dateToTimestamp(track.getDeletedAt());
                if (_tmp_6 == null) {
                    statement.M(31);
                } else {
                    statement.o0(31, _tmp_6);
                }
                Long _tmp_7 = converters.dateToTimestamp(track.getAcceptedAt());
                if (_tmp_7 == null) {
                    statement.M(32);
                } else {
                    statement.o0(32, _tmp_7);
                }
                Long _tmp_8 = converters.dateToTimestamp(track.getLocallyModifiedAt());
                if (_tmp_8 == null) {
                    statement.M(33);
                } else {
                    statement.o0(33, _tmp_8);
                }
                // A track with no place and a place whose five fields are all null take the same
                // branches for columns 34 to 38. Both cases leave identical rows, and getAll reads
                // either one back as a null Place.
                final Place _tmp_9 = track.getPlace();
                if (_tmp_9 != null) {
                    if (_tmp_9.getStreet() == null) {
                        statement.M(34);
                    } else {
                        statement.y(34, _tmp_9.getStreet());
                    }
                    if (_tmp_9.getSublocality() == null) {
                        statement.M(35);
                    } else {
                        statement.y(35, _tmp_9.getSublocality());
                    }
                    if (_tmp_9.getLocality() == null) {
                        statement.M(36);
                    } else {
                        statement.y(36, _tmp_9.getLocality());
                    }
                    if (_tmp_9.getAdmin() == null) {
                        statement.M(37);
                    } else {
                        statement.y(37, _tmp_9.getAdmin());
                    }
                    if (_tmp_9.getCountry() == null) {
                        statement.M(38);
                    } else {
                        statement.y(38, _tmp_9.getCountry());
                    }
                } else {
                    statement.M(34);
                    statement.M(35);
                    statement.M(36);
                    statement.M(37);
                    statement.M(38);
                }
                // The metadata branches mirror the place branches for columns 39 to 45. A missing
                // metadata object and one whose seven fields are all null produce the same row.
                final DeviceMetadata _tmp_10 = track.getMetadata();
                if (_tmp_10 != null) {
                    if (_tmp_10.getDevice() == null) {
                        statement.M(39);
                    } else {
                        statement.y(39, _tmp_10.getDevice());
                    }
                    if (_tmp_10.getAppId() == null) {
                        statement.M(40);
                    } else {
                        statement.y(40, _tmp_10.getAppId());
                    }
                    if (_tmp_10.getAppVersion() == null) {
                        statement.M(41);
                    } else {
                        statement.y(41, _tmp_10.getAppVersion());
                    }
                    if (_tmp_10.getPlatform() == null) {
                        statement.M(42);
                    } else {
                        statement.y(42, _tmp_10.getPlatform());
                    }
                    if (_tmp_10.getPlatformVersion() == null) {
                        statement.M(43);
                    } else {
                        statement.y(43, _tmp_10.getPlatformVersion());
                    }
                    if (_tmp_10.getTimezone() == null) {
                        statement.M(44);
                    } else {
                        statement.y(44, _tmp_10.getTimezone());
                    }
                    if (_tmp_10.getLocale() == null) {
                        statement.M(45);
                    } else {
                        statement.y(45, _tmp_10.getLocale());
                    }
                } else {
                    statement.M(39);
                    statement.M(40);
                    statement.M(41);
                    statement.M(42);
                    statement.M(43);
                    statement.M(44);
                    statement.M(45);
                }
            }

            @Override
            public String b() {
                // INSERT OR REPLACE deletes any row that conflicts on a unique or primary key,
                // then writes this one in full. Re-inserting a track overwrites all 45 columns
                // rather than merging them. There are 45 columns and 45 placeholders, and they
                // must stay equal in number and order.
                return "INSERT OR REPLACE INTO `tracks` (`id`,`title`,`type`,`activity`,`notes`,`routeId`,`startTimestamp`,`endTimestamp`,`polylines`,`latitude`,`longitude`,`distance`,`duration`,`movingDuration`,`topSpeed`,`medianSpeed`,`medianCadence`,`ascent`,`ascentDistance`,`ascentDuration`,`descent`,`descentDistance`,`descentDuration`,`segments`,`processingVersion`,`isUserEntered`,`rawDataRemoteUrl`,`userId`,`createdAt`,`updatedAt`,`deletedAt`,`acceptedAt`,`locallyModifiedAt`,`placestreet`,`placesublocality`,`placelocality`,`placeadmin`,`placecountry`,`metadatadevice`,`metadataappId`,`metadataappVersion`,`metadataplatform`,`metadataplatformVersion`,`metadatatimezone`,`metadatalocale`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }
        };
        this.deleteAdapter = new EntityDeletionOrUpdateAdapter<DatabaseTrack>(database) {
            @Override
            public void d(f_2 statement, DatabaseTrack track) {
                if (track.getId() == null) {
                    statement.M(1);
                } else {
                    statement.y(1, track.getId());
                }
            }

            @Override
            public String b() {
                return "DELETE FROM `tracks` WHERE `id` = ?";
            }
        };
        this.deleteAllQuery = new SharedSQLiteStatement(database) {
            @Override
            public String b() {
                // There is no WHERE clause, so this removes every row. That includes rows of every
                // user and rows that still have locallyModifiedAt set.
                return "DELETE FROM tracks";
            }
        };
    }

    @Override
    public Object deleteAll(kotlin.p.d<? super Unit> $completion) {
        // Unit.a is returned only after database.w() has run. If the delete throws, w() is
        // skipped, but both finally calls still run, in the order shown.
        return CoroutinesRoom.b(this.database, true, () -> {
            final f_2 _stmt = deleteAllQuery.a();
            database.c();
            try {
                _stmt.C();
                database.w();
                return Unit.a;
            } finally {
                database.g();
                deleteAllQuery.c(_stmt);
            }
        }, $completion);
    }

    @Override
    public LiveData<Integer> getCount() {
        // Only rows with locallyModifiedAt set are counted. Deleted rows and rows of every user
        // are included.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.g("SELECT count(*) FROM tracks WHERE locallyModifiedAt IS NOT NULL", 0);
        // The statement is not released inside call(), only in finalize. This lets call() run more
        // than once against the same bound statement.
        return this.database.j().c(new String[]{"tracks"}, false, new Callable<Integer>() {
            @Override
            public Integer call() {
                final Cursor _cursor = m.b(database, _statement, false, null);
                try {
                    Integer _result = null;
                    // COUNT(*) always yields exactly one non-null row. _result therefore ends up
                    // as the count, which is 0 when no row qualifies.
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

            // The statement is released here, when the callable is collected, because call() keeps
            // using it across runs.
            @Override
            protected void finalize() {
                _statement.u();
            }
        });
    }

    @Override
    public h0<Integer, DatabaseTrack> getPagingSourceByRoute(String userId) {
        // Soft-deleted rows, those with deletedAt set, are left out. Rows with a null userId match
        // whatever userId is passed, alongside that user's own rows. The newest startTimestamp
        // comes first.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.g("SELECT * FROM tracks WHERE deletedAt IS NULL AND (userId = ? OR userId IS NULL) ORDER BY startTimestamp DESC", 1);
        if (userId == null) {
            _statement.M(1);
        } else {
            _statement.y(1, userId);
        }
        return (h0) ((y0) new f.p.p.b<Integer, DatabaseTrack>() {
            @Override
            public f.p.p b() {
                return new com.pelnerix.footpath.database.RouteCursorMapper(this, database, _statement, false, false, "tracks");
            }
        }.a()).c();
    }

    @Override
    public Object getAll(kotlin.p.d<? super List<DatabaseTrack>> $completion) {
        // Unlike the listing queries, this has no deletedAt or userId filter. Any row with
        // locallyModifiedAt set is returned, including deleted ones and those of other users.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.g("SELECT * FROM tracks WHERE locallyModifiedAt IS NOT NULL", 0);
        final CancellationSignal _cancellationSignal = new CancellationSignal();
        return CoroutinesRoom.a(database, false, _cancellationSignal, () -> {
            final Cursor _cursor = m.b(database, _statement, false, null);
            try {
                // Each index is derived from the column name string. These names must match the
                // table exactly, including the place and metadata prefixes such as placestreet.
                // The order of SELECT * columns does not matter here.
                final int _cursorIndexOfId = b.b(_cursor, "id");
                final int _cursorIndexOfTitle = b.b(_cursor, "title");
                final int _cursorIndexOfType = b.b(_cursor, "type");
                final int _cursorIndexOfActivity = b.b(_cursor, "activity");
                final int _cursorIndexOfNotes = b.b(_cursor, "notes");
                final int _cursorIndexOfRouteId = b.b(_cursor, "routeId");
                final int _cursorIndexOfStartTimestamp = b.b(_cursor, "startTimestamp");
                final int _cursorIndexOfEndTimestamp = b.b(_cursor, "endTimestamp");
                final int _cursorIndexOfPolylines = b.b(_cursor, "polylines");
                final int _cursorIndexOfLatitude = b.b(_cursor, "latitude");
                final int _cursorIndexOfLongitude = b.b(_cursor, "longitude");
                final int _cursorIndexOfDistance = b.b(_cursor, "distance");
                final int _cursorIndexOfDuration = b.b(_cursor, "duration");
                final int _cursorIndexOfMovingDuration = b.b(_cursor, "movingDuration");
                final int _cursorIndexOfTopSpeed = b.b(_cursor, "topSpeed");
                final int _cursorIndexOfMedianSpeed = b.b(_cursor, "medianSpeed");
                final int _cursorIndexOfMedianCadence = b.b(_cursor, "medianCadence");
                final int _cursorIndexOfAscent = b.b(_cursor, "ascent");
                final int _cursorIndexOfAscentDistance = b.b(_cursor, "ascentDistance");
                final int _cursorIndexOfAscentDuration = b.b(_cursor, "ascentDuration");
                final int _cursorIndexOfDescent = b.b(_cursor, "descent");
                final int _cursorIndexOfDescentDistance = b.b(_cursor, "descentDistance");
                final int _cursorIndexOfDescentDuration = b.b(_cursor, "descentDuration");
                final int _cursorIndexOfSegments = b.b(_cursor, "segments");
                final int _cursorIndexOfProcessingVersion = b.b(_cursor, "processingVersion");
                final int _cursorIndexOfIsUserEntered = b.b(_cursor, "isUserEntered");
                final int _cursorIndexOfRawDataRemoteUrl = b.b(_cursor, "rawDataRemoteUrl");
                final int _cursorIndexOfUserId = b.b(_cursor, "userId");
                final int _cursorIndexOfCreatedAt = b.b(_cursor, "createdAt");
                final int _cursorIndexOfUpdatedAt = b.b(_cursor, "updatedAt");
                final int _cursorIndexOfDeletedAt = b.b(_cursor, "deletedAt");
                final int _cursorIndexOfAcceptedAt = b.b(_cursor, "acceptedAt");
                final int _cursorIndexOfLocallyModifiedAt = b.b(_cursor, "locallyModifiedAt");
                final int _cursorIndexOfStreet = b.b(_cursor, "placestreet");
                final int _cursorIndexOfSublocality = b.b(_cursor, "placesublocality");
                final int _cursorIndexOfLocality = b.b(_cursor, "placelocality");
                final int _cursorIndexOfAdmin = b.b(_cursor, "placeadmin");
                final int _cursorIndexOfCountry = b.b(_cursor, "placecountry");
                final int _cursorIndexOfDevice = b.b(_cursor, "metadatadevice");
                final int _cursorIndexOfAppId = b.b(_cursor, "metadataappId");
                final int _cursorIndexOfAppVersion = b.b(_cursor, "metadataappVersion");
                final int _cursorIndexOfPlatform = b.b(_cursor, "metadataplatform");
                final int _cursorIndexOfPlatformVersion = b.b(_cursor, "metadataplatformVersion");
                final int _cursorIndexOfTimezone = b.b(_cursor, "metadatatimezone");
                final int _cursorIndexOfLocale = b.b(_cursor, "metadatalocale");
                // The list is sized to the row count up front, so it does not grow while rows are
                // added.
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
                    // Latitude and longitude are the only numeric columns that can come back null.
                    // The other doubles are read without an isNull check.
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
                    // Place is rebuilt only if at least one of the five place columns is non-null.
                    // When all five are null the result is a null Place, never a Place holding
                    // only nulls, so an empty Place does not survive a round trip.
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
                    // The same rule applies to the seven metadata columns. If all seven are null
                    // the track gets a null DeviceMetadata, even if a metadata object with
                    // all-null fields was written.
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
                    // The constructor order differs from the column order. Place and metadata come
                    // right after segments and before processingVersion, so the arguments must not
                    // be lined up against the INSERT list.
                    final DatabaseTrack _item = new DatabaseTrack(_tmpId, _tmpTitle, _tmpType, _tmpActivity, _tmpNotes, _tmpRouteId, _tmpStartTimestamp, _tmpEndTimestamp, _tmpPolylines, _tmpLatitude, _tmpLongitude, _tmpDistance, _tmpDuration, _tmpMovingDuration, _tmpTopSpeed, _tmpMedianSpeed, _tmpMedianCadence, _tmpAscent, _tmpAscentDistance, _tmpAscentDuration, _tmpDescent, _tmpDescentDistance, _tmpDescentDuration, _tmpSegments, _tmpPlace, _tmpMetadata, _tmpProcessingVersion, _tmpIsUserEntered, _tmpRawDataRemoteUrl, _tmpUserId, _tmpCreatedAt, _tmpUpdatedAt, _tmpDeletedAt, _tmpAcceptedAt, _tmpLocallyModifiedAt);
                    _result.add(_item);
                }
                return _result;
            } finally {
                // The cursor is closed before the statement is released. This query runs once per
                // call, so the statement is released here rather than in a finalize.
                _cursor.close();
                _statement.u();
            }
        }, $completion);
    }

    @Override
    public Object insertAll(DatabaseTrack[] tracks, kotlin.p.d<? super Unit> $completion) {
        return CoroutinesRoom.b(this.database, true, () -> {
            database.c();
            try {
                // The whole array is written between database.c() and database.g(). Unit.a is
                // returned only after database.w() runs, and if any track fails, w() is skipped.
                insertAdapter.f(tracks);
                database.w();
                return Unit.a;
            } finally {
                database.g();
            }
        }, $completion);
    }

    @Override
    public Object delete(DatabaseTrack track, kotlin.p.d<? super Unit> $completion) {
        return CoroutinesRoom.b(this.database, true, () -> {
            database.c();
            try {
                // The row is matched by id alone, as set up in the delete statement above.
                deleteAdapter.e(track);
                database.w();
                return Unit.a;
            } finally {
                database.g();
            }
        }, $completion);
    }

    @Override
    public LiveData<List<DatabaseTrackDateDistance>> getSummaries(String userId) {
        // The filter matches getPagingSourceByRoute, but there is no ORDER BY, so SQL leaves the
        // row order unspecified. The alias date must match the name looked up below.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.g("SELECT startTimestamp AS date, distance FROM tracks WHERE deletedAt IS NULL AND (userId = ? OR userId IS NULL) ", 1);
        if (userId == null) {
            _statement.M(1);
        } else {
            _statement.y(1, userId);
        }
        return this.database.j().c(new String[]{"tracks"}, false, new Callable<List<DatabaseTrackDateDistance>>() {
            @Override
            public List<DatabaseTrackDateDistance> call() {
                final Cursor _cursor = m.b(database, _statement, false, null);
                try {
                    // This is the alias from the SELECT, not a table column. Renaming either one
                    // without the other breaks the lookup.
                    final int _cursorIndexOfDate = b.b(_cursor, "date");
                    final int _cursorIndexOfDistance = b.b(_cursor, "distance");
                    final List<DatabaseTrackDateDistance> _result = new ArrayList<DatabaseTrackDateDistance>(_cursor.getCount());
                    while(_cursor.moveToNext()) {
                        final Date _tmpDate;
                        final Long _tmp;
                        if (_cursor.isNull(_cursorIndexOfDate)) {
                            _tmp = null;
                        } else {
                            _tmp = _cursor.getLong(_cursorIndexOfDate);
                        }
                        // A row with a null startTimestamp still yields a summary. Its date is
                        // whatever timestampToDate returns for null.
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

            @Override
            protected void finalize() {
                _statement.u();
            }
        });
    }
}
