/*
 * Stores and loads route records in the `routes` table for the RouteDao interface. Writes flatten
 * each RouteEntity into 27 columns: the nested place goes into five `place…` columns, the device
 * metadata into seven `metadata…` columns, and the enum and date values into strings and longs
 * through the shared converters. Every reader rebuilds entities with the same column names and
 * null rules. Suspending calls run through CoroutinesRoom.execute, with writes wrapped in explicit
 * transactions; LiveData queries rerun when `routes` changes; and the paged searches hand one
 * bound statement to a factory. Each pooled query statement must be released exactly once after
 * its last use: in a finally block for one-shot queries, and in finalize for LiveData queries,
 * which rerun the same statement.
 */
package com.pelnerix.footpath.database;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.lifecycle.LiveData;
import androidx.room.util.DBUtil;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.StringUtil;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;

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
import java.util.concurrent.Callable;

import kotlin.Unit;

/**
 * Unchecked warnings are suppressed for the raw casts to PagingSource and
 * SuspendingPagingSourceFactory in the two paged search methods, which would otherwise warn at
 * each call site.
 */
@SuppressWarnings("unchecked")
public final class RouteDaoImpl implements RouteDao {
  /**
   * All queries, transactions, statement compilation and invalidation tracking below go through
   * this one database, so every method sees the same connection pool and change notifications.
   */
  private final RoomDatabase database;

  /**
   * One insert statement is compiled from createQuery and reused for every entity passed in a
   * single insert call. bind is called once per entity before each execution, so it must set all
   * 27 slots every time.
   */
  private final EntityInsertionAdapter<RouteEntity> insertionAdapter;

  /**
   * This adapter deletes by primary match on `id` only; the rest of the entity is ignored, so a
   * stale copy of a route still deletes the current row with the same id.
   */
  private final EntityDeletionOrUpdateAdapter<RouteEntity> deletionAdapter;

  /**
   * A single compiled DELETE is kept and lent out through acquire/release, so repeated deleteAll
   * calls do not recompile the SQL. Callers must hand it back after use, or the next acquire
   * compiles a new one.
   */
  private final SharedSQLiteStatement deleteAllStatement;

  /**
   * One converter instance serves both directions for every mapper here: dateToTimestamp and the
   * enum getValue calls on write, timestampToDate, toRouteType and toActivityType on read.
   * Changing how it maps a value changes how existing stored rows are read back, not just new
   * ones.
   */
  final TypeConverters converters = new TypeConverters();

  /**
   * The constructor only builds the two adapters and the shared statement around the given
   * database; each holds the database and compiles its SQL from createQuery.
   */
  public RouteDaoImpl(RoomDatabase database) {
    this.database = database;
    this.insertionAdapter = new EntityInsertionAdapter<RouteEntity>(database) {
      @Override
      public String createQuery() {
        // REPLACE means an insert whose key collides with an existing row removes that row and
        // writes the new one in full, so inserting a route with a known id overwrites every
        // column, including setting absent fields back to NULL. The column list order fixes the
        // bind indices used below: index 1 is `id`, index 27 is `metadatalocale`.
        return "INSERT OR REPLACE INTO `routes` (`id`,`title`,`latitude`,`longitude`,`polyline`,`elevationPolyline`,`type`,`activity`,`notes`,`userId`,`createdAt`,`updatedAt`,`deletedAt`,`acceptedAt`,`locallyModifiedAt`,`placestreet`,`placesublocality`,`placelocality`,`placeadmin`,`placecountry`,`metadatadevice`,`metadataappId`,`metadataappVersion`,`metadataplatform`,`metadataplatformVersion`,`metadatatimezone`,`metadatalocale`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement _stmt, final RouteEntity value) {
        if (value.getId() == null) {
          _stmt.bindNull(1);
        } else {
          _stmt.bindString(1, value.getId());
        }
        if (value.getTitle() == null) {
          _stmt.bindNull(2);
        } else {
          _stmt.bindString(2, value.getTitle());
        }
        // Latitude and longitude are primitive doubles, so they are bound directly with no null
        // branch and can never be stored as NULL through this path.
        _stmt.bindDouble(3, value.getLatitude());
        _stmt.bindDouble(4, value.getLongitude());
        if (value.getPolyline() == null) {
          _stmt.bindNull(5);
        } else {
          _stmt.bindString(5, value.getPolyline());
        }
        if (value.getElevationPolyline() == null) {
          _stmt.bindNull(6);
        } else {
          _stmt.bindString(6, value.getElevationPolyline());
        }
        // The route type is stored as the string from getValue; a null type and a type whose
        // getValue returns null both become NULL. Readers turn the string back with
        // converters.toRouteType, so the two mappings must agree for values to round-trip.
        final RouteType _tmpType = value.getType();
        final String _tmp;
        _tmp = _tmpType != null ? _tmpType.getValue() : null;
        if (_tmp == null) {
          _stmt.bindNull(7);
        } else {
          _stmt.bindString(7, _tmp);
        }
        // The activity follows the same rule as the type: its getValue string is stored in slot 8,
        // or NULL when either the activity or its value is null, and readers map it back through
        // converters.toActivityType.
        final ActivityType _tmpActivity = value.getActivity();
        final String _tmp_1;
        _tmp_1 = _tmpActivity != null ? _tmpActivity.getValue() : null;
        if (_tmp_1 == null) {
          _stmt.bindNull(8);
        } else {
          _stmt.bindString(8, _tmp_1);
        }
        if (value.getNotes() == null) {
          _stmt.bindNull(9);
        } else {
          _stmt.bindString(9, value.getNotes());
        }
        if (value.getUserId() == null) {
          _stmt.bindNull(10);
        } else {
          _stmt.bindString(10, value.getUserId());
        }
        // Each of the five dates in slots 11 to 15 is passed through dateToTimestamp, and a null
        // result is stored as NULL rather than a number, so readers can tell an unset date from
        // any real timestamp.
        final Long _tmp_2;
        _tmp_2 = converters.dateToTimestamp(value.getCreatedAt());
        if (_tmp_2 == null) {
          _stmt.bindNull(11);
        } else {
          _stmt.bindLong(11, _tmp_2);
        }
        final Long _tmp_3;
        _tmp_3 = converters.dateToTimestamp(value.getUpdatedAt());
        if (_tmp_3 == null) {
          _stmt.bindNull(12);
        } else {
          _stmt.bindLong(12, _tmp_3);
        }
        final Long _tmp_4;
        _tmp_4 = converters.dateToTimestamp(value.getDeletedAt());
        if (_tmp_4 == null) {
          _stmt.bindNull(13);
        } else {
          _stmt.bindLong(13, _tmp_4);
        }
        final Long _tmp_5;
        _tmp_5 = converters.dateToTimestamp(value.getAcceptedAt());
        if (_tmp_5 == null) {
          _stmt.bindNull(14);
        } else {
          _stmt.bindLong(14, _tmp_5);
        }
        final Long _tmp_6;
        _tmp_6 = converters.dateToTimestamp(value.getLocallyModifiedAt());
        if (_tmp_6 == null) {
          _stmt.bindNull(15);
        } else {
          _stmt.bindLong(15, _tmp_6);
        }
        // The place is flattened into slots 16 to 20 in the order street, sublocality, locality,
        // admin, country, matching the `place…` column names in the insert.
        final Place _tmp_7;
        _tmp_7 = value.getPlace();
        if (_tmp_7 != null) {
          if (_tmp_7.getStreet() == null) {
            _stmt.bindNull(16);
          } else {
            _stmt.bindString(16, _tmp_7.getStreet());
          }
          if (_tmp_7.getSublocality() == null) {
            _stmt.bindNull(17);
          } else {
            _stmt.bindString(17, _tmp_7.getSublocality());
          }
          if (_tmp_7.getLocality() == null) {
            _stmt.bindNull(18);
          } else {
            _stmt.bindString(18, _tmp_7.getLocality());
          }
          if (_tmp_7.getAdmin() == null) {
            _stmt.bindNull(19);
          } else {
            _stmt.bindString(19, _tmp_7.getAdmin());
          }
          if (_tmp_7.getCountry() == null) {
            _stmt.bindNull(20);
          } else {
            _stmt.bindString(20, _tmp_7.getCountry());
          }
        } else {
          // A missing place still binds all five slots to NULL for the reuse reason above. This
          // makes a null place and a Place whose five fields are all null indistinguishable in
          // storage; both read back as a null place.
          _stmt.bindNull(16);
          _stmt.bindNull(17);
          _stmt.bindNull(18);
          _stmt.bindNull(19);
          _stmt.bindNull(20);
        }
        // Device metadata is flattened into slots 21 to 27 in the order device, appId, appVersion,
        // platform, platformVersion, timezone, locale, each field NULL on its own when unset.
        final DeviceMetadata _tmp_8;
        _tmp_8 = value.getMetadata();
        if (_tmp_8 != null) {
          if (_tmp_8.getDevice() == null) {
            _stmt.bindNull(21);
          } else {
            _stmt.bindString(21, _tmp_8.getDevice());
          }
          if (_tmp_8.getAppId() == null) {
            _stmt.bindNull(22);
          } else {
            _stmt.bindString(22, _tmp_8.getAppId());
          }
          if (_tmp_8.getAppVersion() == null) {
            _stmt.bindNull(23);
          } else {
            _stmt.bindString(23, _tmp_8.getAppVersion());
          }
          if (_tmp_8.getPlatform() == null) {
            _stmt.bindNull(24);
          } else {
            _stmt.bindString(24, _tmp_8.getPlatform());
          }
          if (_tmp_8.getPlatformVersion() == null) {
            _stmt.bindNull(25);
          } else {
            _stmt.bindString(25, _tmp_8.getPlatformVersion());
          }
          if (_tmp_8.getTimezone() == null) {
            _stmt.bindNull(26);
          } else {
            _stmt.bindString(26, _tmp_8.getTimezone());
          }
          if (_tmp_8.getLocale() == null) {
            _stmt.bindNull(27);
          } else {
            _stmt.bindString(27, _tmp_8.getLocale());
          }
        } else {
          // With no metadata all seven slots become NULL, so it reads back as null, exactly as a
          // DeviceMetadata with seven null fields would.
          _stmt.bindNull(21);
          _stmt.bindNull(22);
          _stmt.bindNull(23);
          _stmt.bindNull(24);
          _stmt.bindNull(25);
          _stmt.bindNull(26);
          _stmt.bindNull(27);
        }
      }
    };
    this.deletionAdapter = new EntityDeletionOrUpdateAdapter<RouteEntity>(database) {
      @Override
      public String createQuery() {
        // Only the id decides which row goes; a route whose id has no row deletes nothing and
        // raises no error.
        return "DELETE FROM `routes` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement _stmt, final RouteEntity value) {
        // A null id binds NULL, and `id = NULL` is never true in SQL, so deleting an entity
        // without an id removes no rows.
        if (value.getId() == null) {
          _stmt.bindNull(1);
        } else {
          _stmt.bindString(1, value.getId());
        }
      }
    };
    this.deleteAllStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM routes";
        return _query;
      }
    };
  }

  /**
   * Deletes one route's row. The suspending call resumes with Unit once the transaction has ended,
   * whether or not a row matched.
   */
  @Override
  public Object deleteRoute(final RouteEntity route,
      final kotlin.coroutines.Continuation<? super Unit> continuation) {
    // The true flag asks CoroutinesRoom to run the callable as a transaction-scoped task; the
    // explicit begin and end inside then make the delete commit or roll back as one unit.
    return androidx.room.CoroutinesRoom.execute(database, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        database.beginTransaction();
        try {
          deletionAdapter.handle(route);
          // Success is marked only after handle returns. If handle throws, endTransaction runs in
          // finally without it, so the transaction rolls back and the exception reaches the
          // caller.
          database.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          database.endTransaction();
        }
      }
    }, continuation);
  }

  /**
   * Inserts the whole array inside one transaction, so either every route is written or, if any
   * insert throws, none of them are. An empty array commits a transaction with no changes.
   */
  @Override
  public Object insertRoutes(final RouteEntity[] routes,
      final kotlin.coroutines.Continuation<? super Unit> continuation) {
    return androidx.room.CoroutinesRoom.execute(database, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        database.beginTransaction();
        try {
          // Routes are written in array order, each replacing any row with the same key. Two
          // entries with the same id in one array leave only the later one stored.
          insertionAdapter.insert(routes);
          database.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          database.endTransaction();
        }
      }
    }, continuation);
  }

  /**
   * Removes every row of `routes` in one transaction and resumes with Unit.
   */
  @Override
  public Object deleteAll(final kotlin.coroutines.Continuation<? super Unit> continuation) {
    return androidx.room.CoroutinesRoom.execute(database, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // The shared statement is taken before the transaction begins and returned in finally
        // after it ends, so it goes back to the pool even when the delete throws.
        final SupportSQLiteStatement _stmt = deleteAllStatement.acquire();
        database.beginTransaction();
        try {
          // executeUpdateDelete returns the number of removed rows, but the count is dropped and
          // the caller gets Unit.
          _stmt.executeUpdateDelete();
          database.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          database.endTransaction();
          // The statement is handed back after endTransaction() on success and on failure, so the next
          // deleteAll can take it again.
          deleteAllStatement.release(_stmt);
        }
      }
    }, continuation);
  }

  /**
   * Looks up one route by id and resumes with it, or with null when no row has that id.
   */
  @Override
  public Object getRouteById(final String id, final kotlin.coroutines.Continuation<? super RouteEntity> continuation) {
    final String _sql = "SELECT * FROM routes WHERE id = ?";
    // A pooled query with room for one argument is taken here and released in the callable's
    // finally block, so it is used exactly once.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null id binds NULL; since `id = NULL` matches nothing, a null id always yields a null
    // result rather than an error.
    if (id == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, id);
    }
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    // The false flag runs this read as a plain query without an enclosing transaction. The signal
    // is given to CoroutinesRoom.execute along with the continuation.
    return androidx.room.CoroutinesRoom.execute(database, false, _cancellationSignal, new Callable<RouteEntity>() {
      @Override
      public RouteEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
          // All 27 column positions are resolved by name once, before any row is read. If the
          // table lacks one of these names the lookup throws, which surfaces a schema mismatch at
          // the first query instead of as wrong values.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
          final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
          final int _cursorIndexOfPolyline = CursorUtil.getColumnIndexOrThrow(_cursor, "polyline");
          final int _cursorIndexOfElevationPolyline = CursorUtil.getColumnIndexOrThrow(_cursor, "elevationPolyline");
          final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          final int _cursorIndexOfActivity = CursorUtil.getColumnIndexOrThrow(_cursor, "activity");
          final int _cursorIndexOfNotes = CursorUtil.getColumnIndexOrThrow(_cursor, "notes");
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
          final RouteEntity _result;
          // Only the first row is read; when the query returns nothing the result is null. Because
          // the lookup uses `id` equality, at most one row is expected.
          if(_cursor.moveToFirst()) {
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
            final double _tmpLatitude;
            // Latitude and longitude are read without a null check because they map to primitive
            // doubles, mirroring how the insert always binds them.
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
            // Nullable text columns are checked with isNull before getString, so NULL stays null
            // instead of being turned into some default value.
            final String _tmp;
            if (_cursor.isNull(_cursorIndexOfType)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getString(_cursorIndexOfType);
            }
            final RouteType _tmpType;
            // The stored string goes through converters.toRouteType; a NULL column reaches the
            // converter as null.
            _tmpType = converters.toRouteType(_tmp);
            final String _tmp_1;
            if (_cursor.isNull(_cursorIndexOfActivity)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getString(_cursorIndexOfActivity);
            }
            final ActivityType _tmpActivity;
            _tmpActivity = converters.toActivityType(_tmp_1);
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
            // A NULL timestamp stays a null Long and is then passed to timestampToDate. Writing a
            // date with dateToTimestamp and reading it here gives back the date only if the two
            // converter methods are inverses.
            final Long _tmp_2;
            if (_cursor.isNull(_cursorIndexOfCreatedAt)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _cursor.getLong(_cursorIndexOfCreatedAt);
            }
            final Date _tmpCreatedAt;
            _tmpCreatedAt = converters.timestampToDate(_tmp_2);
            final Long _tmp_3;
            if (_cursor.isNull(_cursorIndexOfUpdatedAt)) {
              _tmp_3 = null;
            } else {
              _tmp_3 = _cursor.getLong(_cursorIndexOfUpdatedAt);
            }
            final Date _tmpUpdatedAt;
            _tmpUpdatedAt = converters.timestampToDate(_tmp_3);
            final Long _tmp_4;
            if (_cursor.isNull(_cursorIndexOfDeletedAt)) {
              _tmp_4 = null;
            } else {
              _tmp_4 = _cursor.getLong(_cursorIndexOfDeletedAt);
            }
            final Date _tmpDeletedAt;
            _tmpDeletedAt = converters.timestampToDate(_tmp_4);
            final Long _tmp_5;
            if (_cursor.isNull(_cursorIndexOfAcceptedAt)) {
              _tmp_5 = null;
            } else {
              _tmp_5 = _cursor.getLong(_cursorIndexOfAcceptedAt);
            }
            final Date _tmpAcceptedAt;
            _tmpAcceptedAt = converters.timestampToDate(_tmp_5);
            final Long _tmp_6;
            if (_cursor.isNull(_cursorIndexOfLocallyModifiedAt)) {
              _tmp_6 = null;
            } else {
              _tmp_6 = _cursor.getLong(_cursorIndexOfLocallyModifiedAt);
            }
            final Date _tmpLocallyModifiedAt;
            _tmpLocallyModifiedAt = converters.timestampToDate(_tmp_6);
            final Place _tmpPlace;
            // The place is null only when all five place columns are NULL. If any one is set, a
            // Place is built with the rest as null; for example, street `Main St` with the other
            // four NULL gives Place("Main St", null, null, null, null).
            if (_cursor.isNull(_cursorIndexOfStreet) && _cursor.isNull(_cursorIndexOfSublocality) && _cursor.isNull(_cursorIndexOfLocality) && _cursor.isNull(_cursorIndexOfAdmin) && _cursor.isNull(_cursorIndexOfCountry)) {
              _tmpPlace = null;
            } else {
              final String _tmp_7;
              if (_cursor.isNull(_cursorIndexOfStreet)) {
                _tmp_7 = null;
              } else {
                _tmp_7 = _cursor.getString(_cursorIndexOfStreet);
              }
              final String _tmp_8;
              if (_cursor.isNull(_cursorIndexOfSublocality)) {
                _tmp_8 = null;
              } else {
                _tmp_8 = _cursor.getString(_cursorIndexOfSublocality);
              }
              final String _tmp_9;
              if (_cursor.isNull(_cursorIndexOfLocality)) {
                _tmp_9 = null;
              } else {
                _tmp_9 = _cursor.getString(_cursorIndexOfLocality);
              }
              final String _tmp_10;
              if (_cursor.isNull(_cursorIndexOfAdmin)) {
                _tmp_10 = null;
              } else {
                _tmp_10 = _cursor.getString(_cursorIndexOfAdmin);
              }
              final String _tmp_11;
              if (_cursor.isNull(_cursorIndexOfCountry)) {
                _tmp_11 = null;
              } else {
                _tmp_11 = _cursor.getString(_cursorIndexOfCountry);
              }
              _tmpPlace = new Place(_tmp_7,_tmp_8,_tmp_9,_tmp_10,_tmp_11);
            }
            final DeviceMetadata _tmpMetadata;
            // Metadata follows the same rule across its seven columns: all NULL gives null, and
            // any non-null column yields a DeviceMetadata with the missing fields null.
            if (_cursor.isNull(_cursorIndexOfDevice) && _cursor.isNull(_cursorIndexOfAppId) && _cursor.isNull(_cursorIndexOfAppVersion) && _cursor.isNull(_cursorIndexOfPlatform) && _cursor.isNull(_cursorIndexOfPlatformVersion) && _cursor.isNull(_cursorIndexOfTimezone) && _cursor.isNull(_cursorIndexOfLocale)) {
              _tmpMetadata = null;
            } else {
              final String _tmp_12;
              if (_cursor.isNull(_cursorIndexOfDevice)) {
                _tmp_12 = null;
              } else {
                _tmp_12 = _cursor.getString(_cursorIndexOfDevice);
              }
              final String _tmp_13;
              if (_cursor.isNull(_cursorIndexOfAppId)) {
                _tmp_13 = null;
              } else {
                _tmp_13 = _cursor.getString(_cursorIndexOfAppId);
              }
              final String _tmp_14;
              if (_cursor.isNull(_cursorIndexOfAppVersion)) {
                _tmp_14 = null;
              } else {
                _tmp_14 = _cursor.getString(_cursorIndexOfAppVersion);
              }
              final String _tmp_15;
              if (_cursor.isNull(_cursorIndexOfPlatform)) {
                _tmp_15 = null;
              } else {
                _tmp_15 = _cursor.getString(_cursorIndexOfPlatform);
              }
              final String _tmp_16;
              if (_cursor.isNull(_cursorIndexOfPlatformVersion)) {
                _tmp_16 = null;
              } else {
                _tmp_16 = _cursor.getString(_cursorIndexOfPlatformVersion);
              }
              final String _tmp_17;
              if (_cursor.isNull(_cursorIndexOfTimezone)) {
                _tmp_17 = null;
              } else {
                _tmp_17 = _cursor.getString(_cursorIndexOfTimezone);
              }
              final String _tmp_18;
              if (_cursor.isNull(_cursorIndexOfLocale)) {
                _tmp_18 = null;
              } else {
                _tmp_18 = _cursor.getString(_cursorIndexOfLocale);
              }
              _tmpMetadata = new DeviceMetadata(_tmp_12,_tmp_13,_tmp_14,_tmp_15,_tmp_16,_tmp_17,_tmp_18);
            }
            // The constructor order differs from the column order: place and metadata sit between
            // notes and userId, while in the table they come after all the dates. A new column
            // must be added in both orders separately.
            _result = new RouteEntity(_tmpId,_tmpTitle,_tmpLatitude,_tmpLongitude,_tmpPolyline,_tmpElevationPolyline,_tmpType,_tmpActivity,_tmpNotes,_tmpPlace,_tmpMetadata,_tmpUserId,_tmpCreatedAt,_tmpUpdatedAt,_tmpDeletedAt,_tmpAcceptedAt,_tmpLocallyModifiedAt);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // The cursor is closed and the pooled statement released on both the return and the
          // exception path; the statement is not touched again after this point.
          _cursor.close();
          _statement.release();
        }
      }
    }, continuation);
  }

  /**
   * Returns every route marked as changed locally, for example to upload them, as a list in
   * whatever order SQLite returns the rows.
   */
  @Override
  public Object getUnsyncedRoutes(final kotlin.coroutines.Continuation<? super List<RouteEntity>> continuation) {
    // A non-null locallyModifiedAt is the only filter, so rows that also carry a deletedAt are
    // returned as well; callers see locally deleted routes in this list.
    final String _sql = "SELECT * FROM routes WHERE locallyModifiedAt IS NOT NULL";
    // No arguments are bound, so the pooled query is acquired with a count of zero.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    return androidx.room.CoroutinesRoom.execute(database, false, _cancellationSignal, new Callable<List<RouteEntity>>() {
      @Override
      public List<RouteEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
          final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
          final int _cursorIndexOfPolyline = CursorUtil.getColumnIndexOrThrow(_cursor, "polyline");
          final int _cursorIndexOfElevationPolyline = CursorUtil.getColumnIndexOrThrow(_cursor, "elevationPolyline");
          final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          final int _cursorIndexOfActivity = CursorUtil.getColumnIndexOrThrow(_cursor, "activity");
          final int _cursorIndexOfNotes = CursorUtil.getColumnIndexOrThrow(_cursor, "notes");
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
          // The list is sized from the cursor's row count, so an empty result yields an empty list
          // rather than null.
          final List<RouteEntity> _result = new ArrayList<RouteEntity>(_cursor.getCount());
          // Each row is mapped by the same steps as in getRouteById; the four full-row readers
          // must be kept in step when a column is added, renamed or retyped.
          while(_cursor.moveToNext()) {
            final RouteEntity _item;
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
            final double _tmpLatitude;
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
            _tmpType = converters.toRouteType(_tmp);
            final String _tmp_1;
            if (_cursor.isNull(_cursorIndexOfActivity)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getString(_cursorIndexOfActivity);
            }
            final ActivityType _tmpActivity;
            _tmpActivity = converters.toActivityType(_tmp_1);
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
            final Long _tmp_2;
            if (_cursor.isNull(_cursorIndexOfCreatedAt)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _cursor.getLong(_cursorIndexOfCreatedAt);
            }
            final Date _tmpCreatedAt;
            _tmpCreatedAt = converters.timestampToDate(_tmp_2);
            final Long _tmp_3;
            if (_cursor.isNull(_cursorIndexOfUpdatedAt)) {
              _tmp_3 = null;
            } else {
              _tmp_3 = _cursor.getLong(_cursorIndexOfUpdatedAt);
            }
            final Date _tmpUpdatedAt;
            _tmpUpdatedAt = converters.timestampToDate(_tmp_3);
            final Long _tmp_4;
            if (_cursor.isNull(_cursorIndexOfDeletedAt)) {
              _tmp_4 = null;
            } else {
              _tmp_4 = _cursor.getLong(_cursorIndexOfDeletedAt);
            }
            final Date _tmpDeletedAt;
            _tmpDeletedAt = converters.timestampToDate(_tmp_4);
            final Long _tmp_5;
            if (_cursor.isNull(_cursorIndexOfAcceptedAt)) {
              _tmp_5 = null;
            } else {
              _tmp_5 = _cursor.getLong(_cursorIndexOfAcceptedAt);
            }
            final Date _tmpAcceptedAt;
            _tmpAcceptedAt = converters.timestampToDate(_tmp_5);
            final Long _tmp_6;
            if (_cursor.isNull(_cursorIndexOfLocallyModifiedAt)) {
              _tmp_6 = null;
            } else {
              _tmp_6 = _cursor.getLong(_cursorIndexOfLocallyModifiedAt);
            }
            final Date _tmpLocallyModifiedAt;
            _tmpLocallyModifiedAt = converters.timestampToDate(_tmp_6);
            final Place _tmpPlace;
            if (_cursor.isNull(_cursorIndexOfStreet) && _cursor.isNull(_cursorIndexOfSublocality) && _cursor.isNull(_cursorIndexOfLocality) && _cursor.isNull(_cursorIndexOfAdmin) && _cursor.isNull(_cursorIndexOfCountry)) {
              _tmpPlace = null;
            } else {
              final String _tmp_7;
              if (_cursor.isNull(_cursorIndexOfStreet)) {
                _tmp_7 = null;
              } else {
                _tmp_7 = _cursor.getString(_cursorIndexOfStreet);
              }
              final String _tmp_8;
              if (_cursor.isNull(_cursorIndexOfSublocality)) {
                _tmp_8 = null;
              } else {
                _tmp_8 = _cursor.getString(_cursorIndexOfSublocality);
              }
              final String _tmp_9;
              if (_cursor.isNull(_cursorIndexOfLocality)) {
                _tmp_9 = null;
              } else {
                _tmp_9 = _cursor.getString(_cursorIndexOfLocality);
              }
              final String _tmp_10;
              if (_cursor.isNull(_cursorIndexOfAdmin)) {
                _tmp_10 = null;
              } else {
                _tmp_10 = _cursor.getString(_cursorIndexOfAdmin);
              }
              final String _tmp_11;
              if (_cursor.isNull(_cursorIndexOfCountry)) {
                _tmp_11 = null;
              } else {
                _tmp_11 = _cursor.getString(_cursorIndexOfCountry);
              }
              _tmpPlace = new Place(_tmp_7,_tmp_8,_tmp_9,_tmp_10,_tmp_11);
            }
            final DeviceMetadata _tmpMetadata;
            if (_cursor.isNull(_cursorIndexOfDevice) && _cursor.isNull(_cursorIndexOfAppId) && _cursor.isNull(_cursorIndexOfAppVersion) && _cursor.isNull(_cursorIndexOfPlatform) && _cursor.isNull(_cursorIndexOfPlatformVersion) && _cursor.isNull(_cursorIndexOfTimezone) && _cursor.isNull(_cursorIndexOfLocale)) {
              _tmpMetadata = null;
            } else {
              final String _tmp_12;
              if (_cursor.isNull(_cursorIndexOfDevice)) {
                _tmp_12 = null;
              } else {
                _tmp_12 = _cursor.getString(_cursorIndexOfDevice);
              }
              final String _tmp_13;
              if (_cursor.isNull(_cursorIndexOfAppId)) {
                _tmp_13 = null;
              } else {
                _tmp_13 = _cursor.getString(_cursorIndexOfAppId);
              }
              final String _tmp_14;
              if (_cursor.isNull(_cursorIndexOfAppVersion)) {
                _tmp_14 = null;
              } else {
                _tmp_14 = _cursor.getString(_cursorIndexOfAppVersion);
              }
              final String _tmp_15;
              if (_cursor.isNull(_cursorIndexOfPlatform)) {
                _tmp_15 = null;
              } else {
                _tmp_15 = _cursor.getString(_cursorIndexOfPlatform);
              }
              final String _tmp_16;
              if (_cursor.isNull(_cursorIndexOfPlatformVersion)) {
                _tmp_16 = null;
              } else {
                _tmp_16 = _cursor.getString(_cursorIndexOfPlatformVersion);
              }
              final String _tmp_17;
              if (_cursor.isNull(_cursorIndexOfTimezone)) {
                _tmp_17 = null;
              } else {
                _tmp_17 = _cursor.getString(_cursorIndexOfTimezone);
              }
              final String _tmp_18;
              if (_cursor.isNull(_cursorIndexOfLocale)) {
                _tmp_18 = null;
              } else {
                _tmp_18 = _cursor.getString(_cursorIndexOfLocale);
              }
              _tmpMetadata = new DeviceMetadata(_tmp_12,_tmp_13,_tmp_14,_tmp_15,_tmp_16,_tmp_17,_tmp_18);
            }
            // As in getRouteById, place and metadata are passed between notes and userId, not in
            // column order.
            _item = new RouteEntity(_tmpId,_tmpTitle,_tmpLatitude,_tmpLongitude,_tmpPolyline,_tmpElevationPolyline,_tmpType,_tmpActivity,_tmpNotes,_tmpPlace,_tmpMetadata,_tmpUserId,_tmpCreatedAt,_tmpUpdatedAt,_tmpDeletedAt,_tmpAcceptedAt,_tmpLocallyModifiedAt);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, continuation);
  }

  /**
   * Returns up to 50 non-deleted routes whose stored point falls inside the square around the
   * given point, newest createdAt first. Both ends of each BETWEEN are inclusive.
   */
  @Override
  public Object getRoutesNear(final double latitude, final double longitude, final double delta,
      final kotlin.coroutines.Continuation<? super List<RouteEntity>> arg3) {
    // Bounding box of +/- delta around the given point.
    final String _sql = "SELECT * FROM routes WHERE latitude BETWEEN ? - ? AND ? + ? AND longitude BETWEEN ? - ? AND ? + ? AND deletedAt IS NULL ORDER BY createdAt DESC LIMIT 50";
    // The eight placeholders are bound in their textual order: latitude, delta, latitude, delta
    // for the latitude range, then longitude, delta, longitude, delta for the longitude range.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 8);
    int _argIndex = 1;
    // For latitude 47.0, longitude 8.0 and delta 0.1 the bounds become 46.9 to 47.1 and 7.9 to
    // 8.1. A negative delta makes each lower bound exceed the upper, so BETWEEN matches nothing
    // and the list is empty. The longitude range is plain arithmetic, so 179.9 with delta 0.2
    // becomes 179.7 to 180.1.
    _statement.bindDouble(_argIndex, latitude);
    _argIndex = 2;
    _statement.bindDouble(_argIndex, delta);
    _argIndex = 3;
    _statement.bindDouble(_argIndex, latitude);
    _argIndex = 4;
    _statement.bindDouble(_argIndex, delta);
    _argIndex = 5;
    _statement.bindDouble(_argIndex, longitude);
    _argIndex = 6;
    _statement.bindDouble(_argIndex, delta);
    _argIndex = 7;
    _statement.bindDouble(_argIndex, longitude);
    _argIndex = 8;
    _statement.bindDouble(_argIndex, delta);
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    // The read runs outside a transaction, like the other suspending queries, and the statement is
    // released in the callable's finally block.
    return androidx.room.CoroutinesRoom.execute(database, false, _cancellationSignal, new Callable<List<RouteEntity>>() {
      @Override
      public List<RouteEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
          final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
          final int _cursorIndexOfPolyline = CursorUtil.getColumnIndexOrThrow(_cursor, "polyline");
          final int _cursorIndexOfElevationPolyline = CursorUtil.getColumnIndexOrThrow(_cursor, "elevationPolyline");
          final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          final int _cursorIndexOfActivity = CursorUtil.getColumnIndexOrThrow(_cursor, "activity");
          final int _cursorIndexOfNotes = CursorUtil.getColumnIndexOrThrow(_cursor, "notes");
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
          // LIMIT 50 caps the row count, so this list never holds more than 50 routes.
          final List<RouteEntity> _result = new ArrayList<RouteEntity>(_cursor.getCount());
          // Rows arrive already sorted by createdAt descending, and the list keeps that order.
          while(_cursor.moveToNext()) {
            final RouteEntity _item;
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
            final double _tmpLatitude;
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
            _tmpType = converters.toRouteType(_tmp);
            final String _tmp_1;
            if (_cursor.isNull(_cursorIndexOfActivity)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getString(_cursorIndexOfActivity);
            }
            final ActivityType _tmpActivity;
            _tmpActivity = converters.toActivityType(_tmp_1);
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
            final Long _tmp_2;
            if (_cursor.isNull(_cursorIndexOfCreatedAt)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _cursor.getLong(_cursorIndexOfCreatedAt);
            }
            final Date _tmpCreatedAt;
            _tmpCreatedAt = converters.timestampToDate(_tmp_2);
            final Long _tmp_3;
            if (_cursor.isNull(_cursorIndexOfUpdatedAt)) {
              _tmp_3 = null;
            } else {
              _tmp_3 = _cursor.getLong(_cursorIndexOfUpdatedAt);
            }
            final Date _tmpUpdatedAt;
            _tmpUpdatedAt = converters.timestampToDate(_tmp_3);
            final Long _tmp_4;
            if (_cursor.isNull(_cursorIndexOfDeletedAt)) {
              _tmp_4 = null;
            } else {
              _tmp_4 = _cursor.getLong(_cursorIndexOfDeletedAt);
            }
            final Date _tmpDeletedAt;
            _tmpDeletedAt = converters.timestampToDate(_tmp_4);
            final Long _tmp_5;
            if (_cursor.isNull(_cursorIndexOfAcceptedAt)) {
              _tmp_5 = null;
            } else {
              _tmp_5 = _cursor.getLong(_cursorIndexOfAcceptedAt);
            }
            final Date _tmpAcceptedAt;
            _tmpAcceptedAt = converters.timestampToDate(_tmp_5);
            final Long _tmp_6;
            if (_cursor.isNull(_cursorIndexOfLocallyModifiedAt)) {
              _tmp_6 = null;
            } else {
              _tmp_6 = _cursor.getLong(_cursorIndexOfLocallyModifiedAt);
            }
            final Date _tmpLocallyModifiedAt;
            _tmpLocallyModifiedAt = converters.timestampToDate(_tmp_6);
            final Place _tmpPlace;
            if (_cursor.isNull(_cursorIndexOfStreet) && _cursor.isNull(_cursorIndexOfSublocality) && _cursor.isNull(_cursorIndexOfLocality) && _cursor.isNull(_cursorIndexOfAdmin) && _cursor.isNull(_cursorIndexOfCountry)) {
              _tmpPlace = null;
            } else {
              final String _tmp_7;
              if (_cursor.isNull(_cursorIndexOfStreet)) {
                _tmp_7 = null;
              } else {
                _tmp_7 = _cursor.getString(_cursorIndexOfStreet);
              }
              final String _tmp_8;
              if (_cursor.isNull(_cursorIndexOfSublocality)) {
                _tmp_8 = null;
              } else {
                _tmp_8 = _cursor.getString(_cursorIndexOfSublocality);
              }
              final String _tmp_9;
              if (_cursor.isNull(_cursorIndexOfLocality)) {
                _tmp_9 = null;
              } else {
                _tmp_9 = _cursor.getString(_cursorIndexOfLocality);
              }
              final String _tmp_10;
              if (_cursor.isNull(_cursorIndexOfAdmin)) {
                _tmp_10 = null;
              } else {
                _tmp_10 = _cursor.getString(_cursorIndexOfAdmin);
              }
              final String _tmp_11;
              if (_cursor.isNull(_cursorIndexOfCountry)) {
                _tmp_11 = null;
              } else {
                _tmp_11 = _cursor.getString(_cursorIndexOfCountry);
              }
              _tmpPlace = new Place(_tmp_7,_tmp_8,_tmp_9,_tmp_10,_tmp_11);
            }
            final DeviceMetadata _tmpMetadata;
            if (_cursor.isNull(_cursorIndexOfDevice) && _cursor.isNull(_cursorIndexOfAppId) && _cursor.isNull(_cursorIndexOfAppVersion) && _cursor.isNull(_cursorIndexOfPlatform) && _cursor.isNull(_cursorIndexOfPlatformVersion) && _cursor.isNull(_cursorIndexOfTimezone) && _cursor.isNull(_cursorIndexOfLocale)) {
              _tmpMetadata = null;
            } else {
              final String _tmp_12;
              if (_cursor.isNull(_cursorIndexOfDevice)) {
                _tmp_12 = null;
              } else {
                _tmp_12 = _cursor.getString(_cursorIndexOfDevice);
              }
              final String _tmp_13;
              if (_cursor.isNull(_cursorIndexOfAppId)) {
                _tmp_13 = null;
              } else {
                _tmp_13 = _cursor.getString(_cursorIndexOfAppId);
              }
              final String _tmp_14;
              if (_cursor.isNull(_cursorIndexOfAppVersion)) {
                _tmp_14 = null;
              } else {
                _tmp_14 = _cursor.getString(_cursorIndexOfAppVersion);
              }
              final String _tmp_15;
              if (_cursor.isNull(_cursorIndexOfPlatform)) {
                _tmp_15 = null;
              } else {
                _tmp_15 = _cursor.getString(_cursorIndexOfPlatform);
              }
              final String _tmp_16;
              if (_cursor.isNull(_cursorIndexOfPlatformVersion)) {
                _tmp_16 = null;
              } else {
                _tmp_16 = _cursor.getString(_cursorIndexOfPlatformVersion);
              }
              final String _tmp_17;
              if (_cursor.isNull(_cursorIndexOfTimezone)) {
                _tmp_17 = null;
              } else {
                _tmp_17 = _cursor.getString(_cursorIndexOfTimezone);
              }
              final String _tmp_18;
              if (_cursor.isNull(_cursorIndexOfLocale)) {
                _tmp_18 = null;
              } else {
                _tmp_18 = _cursor.getString(_cursorIndexOfLocale);
              }
              _tmpMetadata = new DeviceMetadata(_tmp_12,_tmp_13,_tmp_14,_tmp_15,_tmp_16,_tmp_17,_tmp_18);
            }
            // The entity is built in the same argument order as in the other readers; place and
            // metadata follow notes.
            _item = new RouteEntity(_tmpId,_tmpTitle,_tmpLatitude,_tmpLongitude,_tmpPolyline,_tmpElevationPolyline,_tmpType,_tmpActivity,_tmpNotes,_tmpPlace,_tmpMetadata,_tmpUserId,_tmpCreatedAt,_tmpUpdatedAt,_tmpDeletedAt,_tmpAcceptedAt,_tmpLocallyModifiedAt);
            _result.add(_item);
          }
          // The returned list is owned by the caller; the cursor it came from is closed just
          // below.
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, arg3);
  }

  /**
   * Returns a PagingSource over all non-deleted routes that belong to the given user or to no
   * user, newest createdAt first.
   */
  @Override
  public PagingSource<Integer, RouteEntity> searchRoutesPaged(final String userId) {
    // The `userId = ? OR userId IS NULL` test keeps rows without an owner for every user. With a
    // null userId the equality is never true, so only ownerless rows are returned.
    final String _sql = "SELECT * FROM routes WHERE deletedAt IS NULL AND (userId = ? OR userId IS NULL) ORDER BY createdAt DESC";
    // The statement is bound once here and handed to the factory; it is not released in this
    // method.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (userId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userId);
    }
    // An anonymous TrackDatabase factory is converted by asPagingSourceFactory and invoked once,
    // so each call returns one new PagingSource built from the statement bound above.
    return (PagingSource) ((SuspendingPagingSourceFactory) new TrackDatabase() {
        @Override
        public androidx.paging.DataSource create() {
          // create() passes the factory itself, the database, the bound statement, two false flags
          // and the table name `routes` to TrackRowMapper.
          return new TrackRowMapper(this, database, _statement, false, false, "routes");
        }

    }.asPagingSourceFactory()).invoke();
  }

  /**
   * Like searchRoutesPaged, but keeps only routes whose row in the full-text table `routes_fts`
   * matches the query; rows are joined on equal ids.
   */
  @Override
  public PagingSource<Integer, RouteEntity> searchRoutesPagedByArea(final String query, final String userId) {
    // Only the columns of `routes` are selected, so each result row has the same shape that the
    // full-row mappers expect, even though `routes_fts` is joined in.
    final String _sql = "SELECT routes.* FROM routes JOIN routes_fts ON routes.id == routes_fts.id WHERE deletedAt IS NULL AND (userId = ? OR userId IS NULL) AND routes_fts MATCH ? ORDER BY createdAt DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    // The userId placeholder comes first in the SQL text and the MATCH placeholder second, so they
    // are bound to indices 1 and 2 in that order.
    int _argIndex = 1;
    if (userId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userId);
    }
    _argIndex = 2;
    // The query text is bound as given, with no escaping here, so it is read with full-text MATCH
    // syntax.
    if (query == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, query);
    }
    return (PagingSource) ((SuspendingPagingSourceFactory) new TrackDatabaseAlt() {
        @Override
        public androidx.paging.DataSource create() {
          // The mapper receives both `routes` and `routes_fts` along with the factory, database
          // and bound statement.
          return new TrackRowMapperAlt(this, database, _statement, false, false, "routes", "routes_fts");
        }

    }.asPagingSourceFactory()).invoke();
  }

  /**
   * Returns a LiveData list of route ids for the user's non-deleted routes and for ownerless
   * routes, newest first, limited to the given count.
   */
  @Override
  public LiveData<List<String>> getRouteIdsForUser(final int limit, final String userId) {
    final String _sql = "SELECT id FROM routes WHERE deletedAt IS NULL AND (userId = ? OR userId IS NULL) ORDER BY createdAt DESC LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (userId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userId);
    }
    _argIndex = 2;
    // The limit is bound as a long. A limit of 0 yields an empty list, and in SQLite a negative
    // LIMIT sets no upper bound, so every matching id is returned.
    _statement.bindLong(_argIndex, limit);
    // The callable reruns whenever the `routes` table is reported changed, so the LiveData keeps
    // delivering fresh lists while it is observed. The false flag runs each run outside a
    // transaction.
    return database.getInvalidationTracker().createLiveData(new String[]{"routes"}, false, new Callable<List<String>>() {
      @Override
      public List<String> call() throws Exception {
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
          final List<String> _result = new ArrayList<String>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final String _item;
            // Only `id` is selected, so it is read from column position 0 rather than looked up by
            // name.
            if (_cursor.isNull(0)) {
              _item = null;
            } else {
              _item = _cursor.getString(0);
            }
            _result.add(_item);
          }
          return _result;
        } finally {
          // Only the cursor is closed after each run; the statement must stay bound because the
          // same callable runs it again on the next change.
          _cursor.close();
        }
      }

      // The statement goes back to the pool only when the callable is finalized, since every rerun
      // of the LiveData needs it.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Returns a LiveData count of routes with a non-null locallyModifiedAt, refreshed whenever
   * `routes` changes.
   */
  @Override
  public LiveData<Integer> getUnsyncedRouteCount() {
    // Like getUnsyncedRoutes, the count includes rows that also have a deletedAt.
    final String _sql = "SELECT count(*) FROM routes WHERE locallyModifiedAt IS NOT NULL";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return database.getInvalidationTracker().createLiveData(new String[]{"routes"}, false, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
          final Integer _result;
          // count(*) always yields one row, so a table with no unsynced routes gives 0 rather than
          // null; the null branches apply only if no row comes back.
          if(_cursor.moveToFirst()) {
            final Integer _tmp;
            if (_cursor.isNull(0)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(0);
            }
            _result = _tmp;
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // As with the id list, the statement is released when the callable is finalized, not after
        // each run.
        _statement.release();
      }
    });
  }

  /**
   * Loads the non-deleted routes whose ids are in the given list, newest createdAt first, not in
   * the order of the list.
   */
  @Override
  public Object getRoutesByIds(final List<String> ids, final kotlin.coroutines.Continuation<? super List<RouteEntity>> continuation) {
    final StringBuilder _stringBuilder = new StringBuilder();
    _stringBuilder.append("SELECT * FROM routes WHERE id IN (");
    final int _inputSize = ids.size();
    // One `?` is appended per id, separated by commas; three ids produce `IN (?,?,?)`. An empty
    // list produces `IN ()`, which SQLite evaluates as false, so the result is an empty list.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") AND deletedAt IS NULL ORDER BY createdAt DESC");
    final String _sql = _stringBuilder.toString();
    // The argument count equals the list size, so each id takes one host parameter; a list longer
    // than SQLite's limit on host parameters makes the query fail.
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // Ids are bound in list order starting at index 1. A null id binds NULL, which matches no row,
    // and repeated ids still return each matching route once because IN tests membership.
    for (String _item : ids) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    return androidx.room.CoroutinesRoom.execute(database, false, _cancellationSignal, new Callable<List<RouteEntity>>() {
      @Override
      public List<RouteEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
          final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
          final int _cursorIndexOfPolyline = CursorUtil.getColumnIndexOrThrow(_cursor, "polyline");
          final int _cursorIndexOfElevationPolyline = CursorUtil.getColumnIndexOrThrow(_cursor, "elevationPolyline");
          final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          final int _cursorIndexOfActivity = CursorUtil.getColumnIndexOrThrow(_cursor, "activity");
          final int _cursorIndexOfNotes = CursorUtil.getColumnIndexOrThrow(_cursor, "notes");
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
          // Rows are mapped exactly as in the other full-row readers.
          final List<RouteEntity> _result = new ArrayList<RouteEntity>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            // The name differs from the other readers because `_item` is already the loop variable
            // used to bind the ids above.
            final RouteEntity _item_1;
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
            final double _tmpLatitude;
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
            _tmpType = converters.toRouteType(_tmp);
            final String _tmp_1;
            if (_cursor.isNull(_cursorIndexOfActivity)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getString(_cursorIndexOfActivity);
            }
            final ActivityType _tmpActivity;
            _tmpActivity = converters.toActivityType(_tmp_1);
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
            final Long _tmp_2;
            if (_cursor.isNull(_cursorIndexOfCreatedAt)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _cursor.getLong(_cursorIndexOfCreatedAt);
            }
            final Date _tmpCreatedAt;
            _tmpCreatedAt = converters.timestampToDate(_tmp_2);
            final Long _tmp_3;
            if (_cursor.isNull(_cursorIndexOfUpdatedAt)) {
              _tmp_3 = null;
            } else {
              _tmp_3 = _cursor.getLong(_cursorIndexOfUpdatedAt);
            }
            final Date _tmpUpdatedAt;
            _tmpUpdatedAt = converters.timestampToDate(_tmp_3);
            final Long _tmp_4;
            if (_cursor.isNull(_cursorIndexOfDeletedAt)) {
              _tmp_4 = null;
            } else {
              _tmp_4 = _cursor.getLong(_cursorIndexOfDeletedAt);
            }
            final Date _tmpDeletedAt;
            _tmpDeletedAt = converters.timestampToDate(_tmp_4);
            final Long _tmp_5;
            if (_cursor.isNull(_cursorIndexOfAcceptedAt)) {
              _tmp_5 = null;
            } else {
              _tmp_5 = _cursor.getLong(_cursorIndexOfAcceptedAt);
            }
            final Date _tmpAcceptedAt;
            _tmpAcceptedAt = converters.timestampToDate(_tmp_5);
            final Long _tmp_6;
            if (_cursor.isNull(_cursorIndexOfLocallyModifiedAt)) {
              _tmp_6 = null;
            } else {
              _tmp_6 = _cursor.getLong(_cursorIndexOfLocallyModifiedAt);
            }
            final Date _tmpLocallyModifiedAt;
            _tmpLocallyModifiedAt = converters.timestampToDate(_tmp_6);
            final Place _tmpPlace;
            if (_cursor.isNull(_cursorIndexOfStreet) && _cursor.isNull(_cursorIndexOfSublocality) && _cursor.isNull(_cursorIndexOfLocality) && _cursor.isNull(_cursorIndexOfAdmin) && _cursor.isNull(_cursorIndexOfCountry)) {
              _tmpPlace = null;
            } else {
              final String _tmp_7;
              if (_cursor.isNull(_cursorIndexOfStreet)) {
                _tmp_7 = null;
              } else {
                _tmp_7 = _cursor.getString(_cursorIndexOfStreet);
              }
              final String _tmp_8;
              if (_cursor.isNull(_cursorIndexOfSublocality)) {
                _tmp_8 = null;
              } else {
                _tmp_8 = _cursor.getString(_cursorIndexOfSublocality);
              }
              final String _tmp_9;
              if (_cursor.isNull(_cursorIndexOfLocality)) {
                _tmp_9 = null;
              } else {
                _tmp_9 = _cursor.getString(_cursorIndexOfLocality);
              }
              final String _tmp_10;
              if (_cursor.isNull(_cursorIndexOfAdmin)) {
                _tmp_10 = null;
              } else {
                _tmp_10 = _cursor.getString(_cursorIndexOfAdmin);
              }
              final String _tmp_11;
              if (_cursor.isNull(_cursorIndexOfCountry)) {
                _tmp_11 = null;
              } else {
                _tmp_11 = _cursor.getString(_cursorIndexOfCountry);
              }
              _tmpPlace = new Place(_tmp_7,_tmp_8,_tmp_9,_tmp_10,_tmp_11);
            }
            final DeviceMetadata _tmpMetadata;
            if (_cursor.isNull(_cursorIndexOfDevice) && _cursor.isNull(_cursorIndexOfAppId) && _cursor.isNull(_cursorIndexOfAppVersion) && _cursor.isNull(_cursorIndexOfPlatform) && _cursor.isNull(_cursorIndexOfPlatformVersion) && _cursor.isNull(_cursorIndexOfTimezone) && _cursor.isNull(_cursorIndexOfLocale)) {
              _tmpMetadata = null;
            } else {
              final String _tmp_12;
              if (_cursor.isNull(_cursorIndexOfDevice)) {
                _tmp_12 = null;
              } else {
                _tmp_12 = _cursor.getString(_cursorIndexOfDevice);
              }
              final String _tmp_13;
              if (_cursor.isNull(_cursorIndexOfAppId)) {
                _tmp_13 = null;
              } else {
                _tmp_13 = _cursor.getString(_cursorIndexOfAppId);
              }
              final String _tmp_14;
              if (_cursor.isNull(_cursorIndexOfAppVersion)) {
                _tmp_14 = null;
              } else {
                _tmp_14 = _cursor.getString(_cursorIndexOfAppVersion);
              }
              final String _tmp_15;
              if (_cursor.isNull(_cursorIndexOfPlatform)) {
                _tmp_15 = null;
              } else {
                _tmp_15 = _cursor.getString(_cursorIndexOfPlatform);
              }
              final String _tmp_16;
              if (_cursor.isNull(_cursorIndexOfPlatformVersion)) {
                _tmp_16 = null;
              } else {
                _tmp_16 = _cursor.getString(_cursorIndexOfPlatformVersion);
              }
              final String _tmp_17;
              if (_cursor.isNull(_cursorIndexOfTimezone)) {
                _tmp_17 = null;
              } else {
                _tmp_17 = _cursor.getString(_cursorIndexOfTimezone);
              }
              final String _tmp_18;
              if (_cursor.isNull(_cursorIndexOfLocale)) {
                _tmp_18 = null;
              } else {
                _tmp_18 = _cursor.getString(_cursorIndexOfLocale);
              }
              _tmpMetadata = new DeviceMetadata(_tmp_12,_tmp_13,_tmp_14,_tmp_15,_tmp_16,_tmp_17,_tmp_18);
            }
            // The argument order matches the other readers, with place and metadata after notes.
            _item_1 = new RouteEntity(_tmpId,_tmpTitle,_tmpLatitude,_tmpLongitude,_tmpPolyline,_tmpElevationPolyline,_tmpType,_tmpActivity,_tmpNotes,_tmpPlace,_tmpMetadata,_tmpUserId,_tmpCreatedAt,_tmpUpdatedAt,_tmpDeletedAt,_tmpAcceptedAt,_tmpLocallyModifiedAt);
            _result.add(_item_1);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, continuation);
  }

  /**
   * The paged-source factory of searchRoutesPaged. Its rows are mapped by TrackRowMapper through
   * this DAO's converters.
   */
  abstract class TrackDatabase extends androidx.paging.DataSource.Factory<Integer, RouteEntity> {
    /**
     * The field holds the enclosing DAO. Since create() passes the factory itself to
     * TrackRowMapper, this is how that DAO, with its database and converters, can be reached from
     * the factory.
     */
    final RouteDaoImpl routeDao = RouteDaoImpl.this;
  }

  /**
   * The paged-source factory of searchRoutesPagedByArea, mapped by TrackRowMapperAlt.
   */
  abstract class TrackDatabaseAlt extends androidx.paging.DataSource.Factory<Integer, RouteEntity> {
    /**
     * The field holds the enclosing DAO for TrackRowMapperAlt, in the same way as in
     * TrackDatabase, because create() passes this factory as its first argument.
     */
    final RouteDaoImpl routeDao = RouteDaoImpl.this;
  }

  /**
   * The paged-source factory of TrackDao_Impl.getPagingSourceByRoute. RouteCursorMapper reaches
   * the track DAO's converters through dao.
   */
  abstract static class TracksDataSourceFactory extends androidx.paging.DataSource.Factory<Integer, DatabaseTrack> {
    /**
     * This factory is static, so it holds no enclosing RouteDaoImpl; its DAO must be supplied
     * through the constructor and cannot change afterwards.
     */
    final TrackDao_Impl dao;

    /**
     * The given DAO is stored without a null check.
     */
    TracksDataSourceFactory(TrackDao_Impl dao) {
      this.dao = dao;
    }
  }
}
