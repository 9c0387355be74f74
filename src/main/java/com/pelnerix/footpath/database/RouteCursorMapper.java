/*
 * Turns one page of rows from a Room limit/offset paged tracks query into DatabaseTrack objects.
 * The Room paging superclass runs the query for each page and hands the cursor to convertRows.
 * convertRows looks up every column index by name once, then walks the rows. Enum and timestamp
 * columns pass through the converters reached through the factory's DAO, so that DAO and its
 * converters must be in place before any page loads. Place and device metadata columns are folded
 * into embedded objects, and each object stays null only when all of its columns are null.
 */
package com.pelnerix.footpath.database;

import android.database.Cursor;

import com.pelnerix.footpath.models.ActivityType;
import com.pelnerix.footpath.models.DeviceMetadata;
import com.pelnerix.footpath.models.Place;
import com.pelnerix.footpath.models.RouteType;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

// Maps the rows of a paged tracks query to DatabaseTrack objects.
class RouteCursorMapper extends androidx.room.paging.LimitOffsetDataSource<DatabaseTrack> {
    /**
     * Reached on every row as factory.dao.converters, so it must stay non-null for as long as this
     * source loads pages.
     */
    final RouteDaoImpl.TracksDataSourceFactory factory;

    /**
     * Every argument except the factory goes to the superclass, which runs the query with LIMIT
     * and OFFSET for each page and watches the listed tables so that this source is invalidated
     * when they change.
     */
    RouteCursorMapper(final RouteDaoImpl.TracksDataSourceFactory _factory, final androidx.room.RoomDatabase db,
                      final androidx.room.RoomSQLiteQuery query,
                      final boolean isInTransaction, final boolean isSingleTable,
                      final String... tables) {
        super(db, query, isInTransaction, isSingleTable, tables);
        this.factory = _factory;
    }

    /**
     * Called by the superclass with the cursor of each page query it runs; it produces one
     * DatabaseTrack per row, in the cursor's row order.
     */
    @Override
    protected List<DatabaseTrack> convertRows(final Cursor _cursor) {
        // Each index is looked up by column name once per page rather than once per row. The names
        // must match the query's column labels exactly, and a missing one makes
        // getColumnIndexOrThrow throw before any row is read.
        final int _cursorIndexOfId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "id");
        final int _cursorIndexOfTitle = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "title");
        final int _cursorIndexOfType = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "type");
        final int _cursorIndexOfActivity = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "activity");
        final int _cursorIndexOfNotes = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "notes");
        final int _cursorIndexOfRouteId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "routeId");
        final int _cursorIndexOfStartTimestamp = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "startTimestamp");
        final int _cursorIndexOfEndTimestamp = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "endTimestamp");
        final int _cursorIndexOfPolylines = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "polylines");
        final int _cursorIndexOfLatitude = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
        final int _cursorIndexOfLongitude = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
        final int _cursorIndexOfDistance = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "distance");
        final int _cursorIndexOfDuration = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
        final int _cursorIndexOfMovingDuration = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "movingDuration");
        final int _cursorIndexOfTopSpeed = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "topSpeed");
        final int _cursorIndexOfMedianSpeed = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "medianSpeed");
        final int _cursorIndexOfMedianCadence = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "medianCadence");
        final int _cursorIndexOfAscent = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "ascent");
        final int _cursorIndexOfAscentDistance = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "ascentDistance");
        final int _cursorIndexOfAscentDuration = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "ascentDuration");
        final int _cursorIndexOfDescent = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "descent");
        final int _cursorIndexOfDescentDistance = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "descentDistance");
        final int _cursorIndexOfDescentDuration = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "descentDuration");
        final int _cursorIndexOfSegments = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "segments");
        final int _cursorIndexOfProcessingVersion = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "processingVersion");
        final int _cursorIndexOfIsUserEntered = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "isUserEntered");
        final int _cursorIndexOfRawDataRemoteUrl = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "rawDataRemoteUrl");
        final int _cursorIndexOfUserId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
        final int _cursorIndexOfCreatedAt = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
        final int _cursorIndexOfUpdatedAt = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
        final int _cursorIndexOfDeletedAt = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "deletedAt");
        final int _cursorIndexOfAcceptedAt = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "acceptedAt");
        final int _cursorIndexOfLocallyModifiedAt = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "locallyModifiedAt");
        // The place and metadata columns use flat prefixed labels such as placestreet and
        // metadatalocale; they are read only to build the two embedded objects further down.
        final int _cursorIndexOfPlaceStreet = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "placestreet");
        final int _cursorIndexOfPlaceSublocality = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "placesublocality");
        final int _cursorIndexOfPlaceLocality = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "placelocality");
        final int _cursorIndexOfPlaceAdmin = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "placeadmin");
        final int _cursorIndexOfPlaceCountry = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "placecountry");
        final int _cursorIndexOfMetadataDevice = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "metadatadevice");
        final int _cursorIndexOfMetadataAppId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "metadataappId");
        final int _cursorIndexOfMetadataAppVersion = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "metadataappVersion");
        final int _cursorIndexOfMetadataPlatform = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "metadataplatform");
        final int _cursorIndexOfMetadataPlatformVersion = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "metadataplatformVersion");
        final int _cursorIndexOfMetadataTimezone = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "metadatatimezone");
        final int _cursorIndexOfMetadataLocale = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "metadatalocale");
        // Sized from the cursor's row count, so the list does not need to grow while it is filled.
        final List<DatabaseTrack> _result = new ArrayList<DatabaseTrack>(_cursor.getCount());
        // Reads from the cursor's current position to its end, so it relies on the cursor arriving
        // before its first row, as a fresh cursor does; otherwise the leading rows would be
        // skipped.
        while (_cursor.moveToNext()) {
            // Each text column follows one pattern: isNull is checked first so that a SQL NULL
            // becomes a Java null, and the string is read only otherwise.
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
            final String _tmp;
            if (_cursor.isNull(_cursorIndexOfType)) {
                _tmp = null;
            } else {
                _tmp = _cursor.getString(_cursorIndexOfType);
            }
            // The raw type text, which may be null, goes to the converter; how a null or unknown
            // name maps to a RouteType is decided there, not here.
            final RouteType _tmpType = this.factory.dao.converters.toRouteType(_tmp);
            final String _tmp_1;
            if (_cursor.isNull(_cursorIndexOfActivity)) {
                _tmp_1 = null;
            } else {
                _tmp_1 = _cursor.getString(_cursorIndexOfActivity);
            }
            // Activity follows the same path as type, with its own converter method.
            final ActivityType _tmpActivity = this.factory.dao.converters.toActivityType(_tmp_1);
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
            // Timestamps are read as boxed Long so that a NULL column reaches timestampToDate as
            // null and is not confused with a stored 0. For example, a stored 1500 passes Long
            // 1500 to the converter, while a NULL passes null.
            final Long _tmp_2;
            if (_cursor.isNull(_cursorIndexOfStartTimestamp)) {
                _tmp_2 = null;
            } else {
                _tmp_2 = _cursor.getLong(_cursorIndexOfStartTimestamp);
            }
            final Date _tmpStartTimestamp = this.factory.dao.converters.timestampToDate(_tmp_2);
            final Long _tmp_3;
            if (_cursor.isNull(_cursorIndexOfEndTimestamp)) {
                _tmp_3 = null;
            } else {
                _tmp_3 = _cursor.getLong(_cursorIndexOfEndTimestamp);
            }
            final Date _tmpEndTimestamp = this.factory.dao.converters.timestampToDate(_tmp_3);
            final String _tmpPolylines;
            if (_cursor.isNull(_cursorIndexOfPolylines)) {
                _tmpPolylines = null;
            } else {
                _tmpPolylines = _cursor.getString(_cursorIndexOfPolylines);
            }
            // Latitude and longitude are boxed Doubles, so a NULL column stays null instead of
            // becoming a numeric coordinate.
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
            // The distance, duration, speed, cadence, ascent and descent figures are read as
            // primitives with no isNull check. This mapping has no null for them, so the query
            // must supply a number in each of these columns.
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
            // processingVersion is also read as a plain int without a null check.
            final int _tmpProcessingVersion;
            _tmpProcessingVersion = _cursor.getInt(_cursorIndexOfProcessingVersion);
            final boolean _tmpIsUserEntered;
            final int _tmp_4;
            _tmp_4 = _cursor.getInt(_cursorIndexOfIsUserEntered);
            // SQLite has no boolean type, so the flag is stored as an integer and any nonzero
            // value counts as true: 1 gives true, 0 gives false, and 2 would also give true.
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
            // The five bookkeeping timestamps (created, updated, deleted, accepted and locally
            // modified) follow the same boxed-Long path, so each Date field can be null
            // independently of the others.
            final Long _tmp_5;
            if (_cursor.isNull(_cursorIndexOfCreatedAt)) {
                _tmp_5 = null;
            } else {
                _tmp_5 = _cursor.getLong(_cursorIndexOfCreatedAt);
            }
            final Date _tmpCreatedAt = this.factory.dao.converters.timestampToDate(_tmp_5);
            final Long _tmp_6;
            if (_cursor.isNull(_cursorIndexOfUpdatedAt)) {
                _tmp_6 = null;
            } else {
                _tmp_6 = _cursor.getLong(_cursorIndexOfUpdatedAt);
            }
            final Date _tmpUpdatedAt = this.factory.dao.converters.timestampToDate(_tmp_6);
            final Long _tmp_7;
            if (_cursor.isNull(_cursorIndexOfDeletedAt)) {
                _tmp_7 = null;
            } else {
                _tmp_7 = _cursor.getLong(_cursorIndexOfDeletedAt);
            }
            final Date _tmpDeletedAt = this.factory.dao.converters.timestampToDate(_tmp_7);
            final Long _tmp_8;
            if (_cursor.isNull(_cursorIndexOfAcceptedAt)) {
                _tmp_8 = null;
            } else {
                _tmp_8 = _cursor.getLong(_cursorIndexOfAcceptedAt);
            }
            final Date _tmpAcceptedAt = this.factory.dao.converters.timestampToDate(_tmp_8);
            final Long _tmp_9;
            if (_cursor.isNull(_cursorIndexOfLocallyModifiedAt)) {
                _tmp_9 = null;
            } else {
                _tmp_9 = _cursor.getLong(_cursorIndexOfLocallyModifiedAt);
            }
            final Date _tmpLocallyModifiedAt = this.factory.dao.converters.timestampToDate(_tmp_9);
            final Place _tmpPlace;
            // Place is null only when all five place columns are NULL. If even one is set, a Place
            // is built and the rest of its fields stay null; for example, a row with only
            // placecountry set yields a Place whose first four arguments are null.
            if (_cursor.isNull(_cursorIndexOfPlaceStreet) && _cursor.isNull(_cursorIndexOfPlaceSublocality) && _cursor.isNull(_cursorIndexOfPlaceLocality) && _cursor.isNull(_cursorIndexOfPlaceAdmin) && _cursor.isNull(_cursorIndexOfPlaceCountry)) {
                _tmpPlace = null;
            } else {
                final String _tmp_10;
                if (_cursor.isNull(_cursorIndexOfPlaceStreet)) {
                    _tmp_10 = null;
                } else {
                    _tmp_10 = _cursor.getString(_cursorIndexOfPlaceStreet);
                }
                final String _tmp_11;
                if (_cursor.isNull(_cursorIndexOfPlaceSublocality)) {
                    _tmp_11 = null;
                } else {
                    _tmp_11 = _cursor.getString(_cursorIndexOfPlaceSublocality);
                }
                final String _tmp_12;
                if (_cursor.isNull(_cursorIndexOfPlaceLocality)) {
                    _tmp_12 = null;
                } else {
                    _tmp_12 = _cursor.getString(_cursorIndexOfPlaceLocality);
                }
                final String _tmp_13;
                if (_cursor.isNull(_cursorIndexOfPlaceAdmin)) {
                    _tmp_13 = null;
                } else {
                    _tmp_13 = _cursor.getString(_cursorIndexOfPlaceAdmin);
                }
                final String _tmp_14;
                if (_cursor.isNull(_cursorIndexOfPlaceCountry)) {
                    _tmp_14 = null;
                } else {
                    _tmp_14 = _cursor.getString(_cursorIndexOfPlaceCountry);
                }
                // The arguments are passed in the order the five place columns were read. All of
                // them are strings, so reordering either side would still compile but would
                // silently swap the fields.
                _tmpPlace = new Place(_tmp_10,_tmp_11,_tmp_12,_tmp_13,_tmp_14);
            }
            final DeviceMetadata _tmpMetadata;
            // Metadata follows the same all-null rule as Place across its seven columns: it is
            // null only if device, app id, app version, platform, platform version, timezone and
            // locale are all NULL.
            if (_cursor.isNull(_cursorIndexOfMetadataDevice) && _cursor.isNull(_cursorIndexOfMetadataAppId) && _cursor.isNull(_cursorIndexOfMetadataAppVersion) && _cursor.isNull(_cursorIndexOfMetadataPlatform) && _cursor.isNull(_cursorIndexOfMetadataPlatformVersion) && _cursor.isNull(_cursorIndexOfMetadataTimezone) && _cursor.isNull(_cursorIndexOfMetadataLocale)) {
                _tmpMetadata = null;
            } else {
                final String _tmp_15;
                if (_cursor.isNull(_cursorIndexOfMetadataDevice)) {
                    _tmp_15 = null;
                } else {
                    _tmp_15 = _cursor.getString(_cursorIndexOfMetadataDevice);
                }
                final String _tmp_16;
                if (_cursor.isNull(_cursorIndexOfMetadataAppId)) {
                    _tmp_16 = null;
                } else {
                    _tmp_16 = _cursor.getString(_cursorIndexOfMetadataAppId);
                }
                final String _tmp_17;
                if (_cursor.isNull(_cursorIndexOfMetadataAppVersion)) {
                    _tmp_17 = null;
                } else {
                    _tmp_17 = _cursor.getString(_cursorIndexOfMetadataAppVersion);
                }
                final String _tmp_18;
                if (_cursor.isNull(_cursorIndexOfMetadataPlatform)) {
                    _tmp_18 = null;
                } else {
                    _tmp_18 = _cursor.getString(_cursorIndexOfMetadataPlatform);
                }
                final String _tmp_19;
                if (_cursor.isNull(_cursorIndexOfMetadataPlatformVersion)) {
                    _tmp_19 = null;
                } else {
                    _tmp_19 = _cursor.getString(_cursorIndexOfMetadataPlatformVersion);
                }
                final String _tmp_20;
                if (_cursor.isNull(_cursorIndexOfMetadataTimezone)) {
                    _tmp_20 = null;
                } else {
                    _tmp_20 = _cursor.getString(_cursorIndexOfMetadataTimezone);
                }
                final String _tmp_21;
                if (_cursor.isNull(_cursorIndexOfMetadataLocale)) {
                    _tmp_21 = null;
                } else {
                    _tmp_21 = _cursor.getString(_cursorIndexOfMetadataLocale);
                }
                // All seven arguments are strings, so any mismatch with the constructor's
                // parameter order would compile and put the values into the wrong fields.
                _tmpMetadata = new DeviceMetadata(_tmp_15,_tmp_16,_tmp_17,_tmp_18,_tmp_19,_tmp_20,_tmp_21);
            }
            final DatabaseTrack _item;
            // The argument order differs from the column read order: place and metadata come right
            // after segments and before processingVersion. The order must follow the DatabaseTrack
            // constructor, and many neighbouring arguments share a type (strings, doubles, dates),
            // so a swap would still compile.
            _item = new DatabaseTrack(_tmpId,_tmpTitle,_tmpType,_tmpActivity,_tmpNotes,_tmpRouteId,_tmpStartTimestamp,_tmpEndTimestamp,_tmpPolylines,_tmpLatitude,_tmpLongitude,_tmpDistance,_tmpDuration,_tmpMovingDuration,_tmpTopSpeed,_tmpMedianSpeed,_tmpMedianCadence,_tmpAscent,_tmpAscentDistance,_tmpAscentDuration,_tmpDescent,_tmpDescentDistance,_tmpDescentDuration,_tmpSegments,_tmpPlace,_tmpMetadata,_tmpProcessingVersion,_tmpIsUserEntered,_tmpRawDataRemoteUrl,_tmpUserId,_tmpCreatedAt,_tmpUpdatedAt,_tmpDeletedAt,_tmpAcceptedAt,_tmpLocallyModifiedAt);
            _result.add(_item);
        }
        // An empty page yields an empty list, never null.
        return _result;
    }
}
