/*
 * Converts pages of route rows from a Room query into `RouteEntity` objects for a paged list.
 * `LimitOffsetDataSource` runs the query in limited, offset pages and passes each page's cursor to
 * `convertRows`. That method resolves columns by name, null-checks each value, and converts type,
 * activity and timestamps through converters reached via `database.routeDao.converters`. It
 * collects the `place` and `metadata` column groups into optional `Place` and `DeviceMetadata`
 * values. The constructor forwards the query to the superclass and stores the database reference
 * needed during row conversion.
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

class TrackRowMapperAlt extends androidx.room.paging.LimitOffsetDataSource<RouteEntity> {
    /**
     * Source of the converters used for each row. `convertRows` reads it on every row, so it must
     * be non-null before the first page loads.
     */
    final RouteDaoImpl.TrackDatabaseAlt database;

    /**
     * The superclass receives the query, the transaction and close flags, and the tables it
     * observes. This class adds only the database reference that later conversion depends on.
     */
    TrackRowMapperAlt(RouteDaoImpl.TrackDatabaseAlt trackDatabaseAlt, androidx.room.RoomDatabase __db, androidx.room.RoomSQLiteQuery tmpStmt, boolean inTransaction, boolean __closeConnection, String... tableNames) {
        super(__db, tmpStmt, inTransaction, __closeConnection, tableNames);
        database = trackDatabaseAlt;
    }

    @Override
    protected List<RouteEntity> convertRows(Cursor _cursor) {
        // Indexes are resolved by column name once for the page and reused for each row. If the
        // query does not return a required column, `getColumnIndexOrThrow` fails before any entity
        // is built.
        int _cursorIndexOfId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "id");
        int _cursorIndexOfTitle = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "title");
        int _cursorIndexOfLatitude = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
        int _cursorIndexOfLongitude = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
        int _cursorIndexOfPolyline = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "polyline");
        int _cursorIndexOfElevationPolyline = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "elevationPolyline");
        int _cursorIndexOfType = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "type");
        int _cursorIndexOfActivity = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "activity");
        int _cursorIndexOfNotes = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "notes");
        int _cursorIndexOfUserId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
        int _cursorIndexOfCreatedAt = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
        int _cursorIndexOfUpdatedAt = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
        int _cursorIndexOfDeletedAt = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "deletedAt");
        int _cursorIndexOfAcceptedAt = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "acceptedAt");
        int _cursorIndexOfLocallyModifiedAt = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "locallyModifiedAt");
        // Embedded objects come from columns whose names join a prefix and the field name
        // directly, such as `placelocality` or `metadatatimezone`.
        int _cursorIndexOfPlaceStreet = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "placestreet");
        int _cursorIndexOfPlaceSublocality = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "placesublocality");
        int _cursorIndexOfPlaceLocality = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "placelocality");
        int _cursorIndexOfPlaceAdmin = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "placeadmin");
        int _cursorIndexOfPlaceCountry = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "placecountry");
        int _cursorIndexOfMetadataDevice = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "metadatadevice");
        int _cursorIndexOfMetadataAppId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "metadataappId");
        int _cursorIndexOfMetadataAppVersion = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "metadataappVersion");
        int _cursorIndexOfMetadataPlatform = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "metadataplatform");
        int _cursorIndexOfMetadataPlatformVersion = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "metadataplatformVersion");
        int _cursorIndexOfMetadataTimezone = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "metadatatimezone");
        int _cursorIndexOfMetadataLocale = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "metadatalocale");
        // The initial capacity equals the page's row count, and a page with no rows returns an
        // empty list.
        List<RouteEntity> _result = new ArrayList<>(_cursor.getCount());
        while (_cursor.moveToNext()) {
            Place _tmpPlace;
            DeviceMetadata _tmpMetadata;
            final String _tmpId;
            // Nullable text columns are tested with `isNull` before `getString`, so a NULL column
            // becomes Java null.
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
            final double _tmpLatitude;
            // Coordinates go into primitive doubles with no preceding null check, unlike the other
            // columns.
            _tmpLatitude = _cursor.getDouble(_cursorIndexOfLatitude);
            final double _tmpLongitude;
            _tmpLongitude = _cursor.getDouble(_cursorIndexOfLongitude);
            final String _tmpPolyline;
            if (_cursor.isNull(_cursorIndexOfPolyline)) {
                _tmpPolyline = null;
            } else {
                _tmpPolyline = _cursor.getString(_cursorIndexOfPolyline);
            }
            final String _tmpElevationPolyline;
            if (_cursor.isNull(_cursorIndexOfElevationPolyline)) {
                _tmpElevationPolyline = null;
            } else {
                _tmpElevationPolyline = _cursor.getString(_cursorIndexOfElevationPolyline);
            }
            final String _tmp;
            if (_cursor.isNull(_cursorIndexOfType)) {
                _tmp = null;
            } else {
                _tmp = _cursor.getString(_cursorIndexOfType);
            }
            final RouteType _tmpType;
            // The type string, null included, is passed to the converter to produce the
            // `RouteType`. Activity text is handled the same way into `ActivityType` a few lines
            // below.
            _tmpType = database.routeDao.converters.toRouteType(_tmp);
            final String _tmp_1;
            if (_cursor.isNull(_cursorIndexOfActivity)) {
                _tmp_1 = null;
            } else {
                _tmp_1 = _cursor.getString(_cursorIndexOfActivity);
            }
            final ActivityType _tmpActivity;
            _tmpActivity = database.routeDao.converters.toActivityType(_tmp_1);
            final String _tmpNotes;
            if (_cursor.isNull(_cursorIndexOfNotes)) {
                _tmpNotes = null;
            } else {
                _tmpNotes = _cursor.getString(_cursorIndexOfNotes);
            }
            final String _tmpUserId;
            if (_cursor.isNull(_cursorIndexOfUserId)) {
                _tmpUserId = null;
            } else {
                _tmpUserId = _cursor.getString(_cursorIndexOfUserId);
            }
            // Each timestamp is read into a boxed `Long` so that NULL is kept as null before
            // `timestampToDate` produces the `Date`. Creation, update, deletion, acceptance and
            // local-modification times all follow this pattern.
            final Long _tmp_2;
            if (_cursor.isNull(_cursorIndexOfCreatedAt)) {
                _tmp_2 = null;
            } else {
                _tmp_2 = _cursor.getLong(_cursorIndexOfCreatedAt);
            }
            final Date _tmpCreatedAt;
            _tmpCreatedAt = database.routeDao.converters.timestampToDate(_tmp_2);
            final Long _tmp_3;
            if (_cursor.isNull(_cursorIndexOfUpdatedAt)) {
                _tmp_3 = null;
            } else {
                _tmp_3 = _cursor.getLong(_cursorIndexOfUpdatedAt);
            }
            final Date _tmpUpdatedAt;
            _tmpUpdatedAt = database.routeDao.converters.timestampToDate(_tmp_3);
            final Long _tmp_4;
            if (_cursor.isNull(_cursorIndexOfDeletedAt)) {
                _tmp_4 = null;
            } else {
                _tmp_4 = _cursor.getLong(_cursorIndexOfDeletedAt);
            }
            final Date _tmpDeletedAt;
            _tmpDeletedAt = database.routeDao.converters.timestampToDate(_tmp_4);
            final Long _tmp_5;
            if (_cursor.isNull(_cursorIndexOfAcceptedAt)) {
                _tmp_5 = null;
            } else {
                _tmp_5 = _cursor.getLong(_cursorIndexOfAcceptedAt);
            }
            final Date _tmpAcceptedAt;
            _tmpAcceptedAt = database.routeDao.converters.timestampToDate(_tmp_5);
            final Long _tmp_6;
            if (_cursor.isNull(_cursorIndexOfLocallyModifiedAt)) {
                _tmp_6 = null;
            } else {
                _tmp_6 = _cursor.getLong(_cursorIndexOfLocallyModifiedAt);
            }
            final Date _tmpLocallyModifiedAt;
            _tmpLocallyModifiedAt = database.routeDao.converters.timestampToDate(_tmp_6);
            final String _tmpStreet;
            // `Place` stays null only if street, sublocality, locality, admin and country are all
            // NULL. A row with just `placeadmin` set still yields a `Place`, with the other four
            // fields null.
            if (_cursor.isNull(_cursorIndexOfPlaceStreet) && _cursor.isNull(_cursorIndexOfPlaceSublocality) && _cursor.isNull(_cursorIndexOfPlaceLocality) && _cursor.isNull(_cursorIndexOfPlaceAdmin) && _cursor.isNull(_cursorIndexOfPlaceCountry)) {
                _tmpPlace = null;
            } else {
                if (_cursor.isNull(_cursorIndexOfPlaceStreet)) {
                    _tmpStreet = null;
                } else {
                    _tmpStreet = _cursor.getString(_cursorIndexOfPlaceStreet);
                }
                final String _tmpSublocality;
                if (_cursor.isNull(_cursorIndexOfPlaceSublocality)) {
                    _tmpSublocality = null;
                } else {
                    _tmpSublocality = _cursor.getString(_cursorIndexOfPlaceSublocality);
                }
                final String _tmpLocality;
                if (_cursor.isNull(_cursorIndexOfPlaceLocality)) {
                    _tmpLocality = null;
                } else {
                    _tmpLocality = _cursor.getString(_cursorIndexOfPlaceLocality);
                }
                final String _tmpAdmin;
                if (_cursor.isNull(_cursorIndexOfPlaceAdmin)) {
                    _tmpAdmin = null;
                } else {
                    _tmpAdmin = _cursor.getString(_cursorIndexOfPlaceAdmin);
                }
                final String _tmpCountry;
                if (_cursor.isNull(_cursorIndexOfPlaceCountry)) {
                    _tmpCountry = null;
                } else {
                    _tmpCountry = _cursor.getString(_cursorIndexOfPlaceCountry);
                }
                _tmpPlace = new Place(_tmpStreet, _tmpSublocality, _tmpLocality, _tmpAdmin, _tmpCountry);
            }
            final String _tmpDevice;
            final String _tmpAppId;
            final String _tmpAppVersion;
            final String _tmpPlatform;
            final String _tmpPlatformVersion;
            final String _tmpTimezone;
            final String _tmpLocale;
            // `DeviceMetadata` uses the same rule over seven columns: all NULL gives null, and any
            // set value builds an object whose NULL columns become null fields.
            if (_cursor.isNull(_cursorIndexOfMetadataDevice) && _cursor.isNull(_cursorIndexOfMetadataAppId) && _cursor.isNull(_cursorIndexOfMetadataAppVersion) && _cursor.isNull(_cursorIndexOfMetadataPlatform) && _cursor.isNull(_cursorIndexOfMetadataPlatformVersion) && _cursor.isNull(_cursorIndexOfMetadataTimezone) && _cursor.isNull(_cursorIndexOfMetadataLocale)) {
                _tmpMetadata = null;
            } else {
                if (_cursor.isNull(_cursorIndexOfMetadataDevice)) {
                    _tmpDevice = null;
                } else {
                    _tmpDevice = _cursor.getString(_cursorIndexOfMetadataDevice);
                }
                if (_cursor.isNull(_cursorIndexOfMetadataAppId)) {
                    _tmpAppId = null;
                } else {
                    _tmpAppId = _cursor.getString(_cursorIndexOfMetadataAppId);
                }
                if (_cursor.isNull(_cursorIndexOfMetadataAppVersion)) {
                    _tmpAppVersion = null;
                } else {
                    _tmpAppVersion = _cursor.getString(_cursorIndexOfMetadataAppVersion);
                }
                if (_cursor.isNull(_cursorIndexOfMetadataPlatform)) {
                    _tmpPlatform = null;
                } else {
                    _tmpPlatform = _cursor.getString(_cursorIndexOfMetadataPlatform);
                }
                if (_cursor.isNull(_cursorIndexOfMetadataPlatformVersion)) {
                    _tmpPlatformVersion = null;
                } else {
                    _tmpPlatformVersion = _cursor.getString(_cursorIndexOfMetadataPlatformVersion);
                }
                if (_cursor.isNull(_cursorIndexOfMetadataTimezone)) {
                    _tmpTimezone = null;
                } else {
                    _tmpTimezone = _cursor.getString(_cursorIndexOfMetadataTimezone);
                }
                if (_cursor.isNull(_cursorIndexOfMetadataLocale)) {
                    _tmpLocale = null;
                } else {
                    _tmpLocale = _cursor.getString(_cursorIndexOfMetadataLocale);
                }
                _tmpMetadata = new DeviceMetadata(_tmpDevice, _tmpAppId, _tmpAppVersion, _tmpPlatform, _tmpPlatformVersion, _tmpTimezone, _tmpLocale);
            }
            final RouteEntity _item;
            // Argument order is not the read order: `Place` and `DeviceMetadata` follow notes and
            // precede `userId` and the five dates. Any change to `RouteEntity`'s constructor must
            // keep this call in step.
            _item = new RouteEntity(_tmpId, _tmpTitle, _tmpLatitude, _tmpLongitude, _tmpPolyline, _tmpElevationPolyline, _tmpType, _tmpActivity, _tmpNotes, _tmpPlace, _tmpMetadata, _tmpUserId, _tmpCreatedAt, _tmpUpdatedAt, _tmpDeletedAt, _tmpAcceptedAt, _tmpLocallyModifiedAt);
            _result.add(_item);
        }
        return _result;
    }
}
