/*
 * Stores and reads list-to-route membership rows in the list_routes table through Room, and joins
 * each membership with its route and optional color. The writes (insertAll, delete, deleteAll)
 * each run as a suspend call inside one database transaction, using statement helpers built once
 * in the constructor. getRoutesWithColor reads the live rows of one list and collects the distinct
 * route and color ids. It loads those ids with IN queries through loadRoutes and loadColors, then
 * pairs each row with what was found. getCount and getCountForList return LiveData counts of rows
 * without a deletedAt timestamp, which are recomputed while observed whenever list_routes changes.
 */
package com.pelnerix.footpath.database;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.lifecycle.LiveData;

import com.pelnerix.footpath.models.ActivityType;
import com.pelnerix.footpath.models.DeviceMetadata;
import com.pelnerix.footpath.models.Place;
import com.pelnerix.footpath.models.RouteColor;
import com.pelnerix.footpath.models.RouteType;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * All fields are final and set at construction; the methods share them but keep per-call state in
 * local statements, cursors and maps.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class ListRouteDaoImpl implements ListRouteDao {
  // The database whose transactions, queries and invalidation tracker every method uses.
  private final androidx.room.RoomDatabase __db;

  // Writes a DatabaseListRoute with INSERT OR REPLACE, binding all ten columns in the order listed
  // in its SQL.
  private final androidx.room.EntityInsertionAdapter<DatabaseListRoute> __insertionAdapterOfListRouteEntity;

  // Deletes one row matched on both listId and routeId; the other fields of the entity passed in
  // are ignored.
  private final androidx.room.EntityDeletionOrUpdateAdapter<DatabaseListRoute> __deletionAdapterOfListRouteEntity;

  // Shared DELETE statement for deleteAll; it is acquired and released around each use so the
  // compiled statement can be reused.
  private final androidx.room.SharedSQLiteStatement __preparedStmtOfDeleteAll;

  // Converts Date to and from Long timestamps for the date columns, and turns stored text into
  // RouteColor, RouteType and ActivityType values when reading.
  private final TypeConverters __typeConverters = new TypeConverters();

  // Only builds the statement helpers; no SQL runs until a method is called.
  public ListRouteDaoImpl(final androidx.room.RoomDatabase __db) {
    this.__db = __db;
    // The insertion adapter compiles its SQL from createQuery and calls bind once for each entity
    // written.
    this.__insertionAdapterOfListRouteEntity = new androidx.room.EntityInsertionAdapter<DatabaseListRoute>(__db) {
      @Override
      protected String createQuery() {
        // With OR REPLACE, a new row that collides with an existing one on a uniqueness constraint
        // replaces it instead of failing, so re-inserting a membership overwrites its color, sort
        // index and timestamps.
        return "INSERT OR REPLACE INTO `list_routes` (`listId`,`routeId`,`colorId`,`sortIndex`,`isHidden`,`addedBy`,`createdAt`,`updatedAt`,`deletedAt`,`acceptedAt`) VALUES (?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(androidx.sqlite.db.SupportSQLiteStatement statement, DatabaseListRoute entity) {
        // Placeholder indexes 1 to 10 follow the column list in createQuery; reordering either
        // side without the other would write values into the wrong columns. Absent strings are
        // bound as SQL NULL.
        if (entity.getListId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getListId());
        }
        if (entity.getRouteId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getRouteId());
        }
        if (entity.getColorId() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getColorId());
        }
        // sortIndex is a primitive double, so it is always bound as a number and never as NULL.
        statement.bindDouble(4, entity.getSortIndex());
        // The boolean is stored as 1 or 0; the read path in getRoutesWithColor treats any nonzero
        // value as true.
        final int _tmp = entity.isHidden() ? 1 : 0;
        statement.bindLong(5, _tmp);
        if (entity.getAddedBy() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getAddedBy());
        }
        // A null date comes back from the converter as a null Long and is stored as NULL, which is
        // what the deletedAt IS NULL filters use to treat a row as live.
        final Long _tmp_1 = __typeConverters.dateToTimestamp(entity.getCreatedAt());
        if (_tmp_1 == null) {
          statement.bindNull(7);
        } else {
          statement.bindLong(7, _tmp_1);
        }
        final Long _tmp_2 = __typeConverters.dateToTimestamp(entity.getUpdatedAt());
        if (_tmp_2 == null) {
          statement.bindNull(8);
        } else {
          statement.bindLong(8, _tmp_2);
        }
        final Long _tmp_3 = __typeConverters.dateToTimestamp(entity.getDeletedAt());
        if (_tmp_3 == null) {
          statement.bindNull(9);
        } else {
          statement.bindLong(9, _tmp_3);
        }
        final Long _tmp_4 = __typeConverters.dateToTimestamp(entity.getAcceptedAt());
        if (_tmp_4 == null) {
          statement.bindNull(10);
        } else {
          statement.bindLong(10, _tmp_4);
        }
      }
    };
    // The deletion adapter uses only the two key fields in its WHERE clause.
    this.__deletionAdapterOfListRouteEntity = new androidx.room.EntityDeletionOrUpdateAdapter<DatabaseListRoute>(__db) {
      @Override
      protected String createQuery() {
        // Both key columns must match; a NULL bound for either makes the comparison never true in
        // SQL, so an entity with a null listId or routeId deletes nothing.
        return "DELETE FROM `list_routes` WHERE `listId` = ? AND `routeId` = ?";
      }

      @Override
      protected void bind(androidx.sqlite.db.SupportSQLiteStatement statement, DatabaseListRoute entity) {
        if (entity.getListId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getListId());
        }
        if (entity.getRouteId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getRouteId());
        }
      }
    };
    // deleteAll takes no parameters, so one shared statement serves every call.
    this.__preparedStmtOfDeleteAll = new androidx.room.SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // There is no WHERE clause, so every row is removed: the rows of all lists, including
        // soft-deleted ones with deletedAt set.
        final String _query = "DELETE FROM list_routes";
        return _query;
      }
    };
  }

  // Removes the row for the entity's listId and routeId; if no row matches, the call still
  // completes normally.
  @Override
  public Object delete(final DatabaseListRoute entity, final kotlin.coroutines.Continuation<? super kotlin.Unit> continuation) {
    // Passing true makes Room run the callable on its transaction dispatcher; the suspend call
    // resumes with Unit once the callable returns or throws.
    return androidx.room.CoroutinesRoom.execute(__db, true, new Callable<kotlin.Unit>() {
      @Override
      public kotlin.Unit call() throws Exception {
        // beginTransaction is paired with endTransaction in the finally block; only reaching
        // setTransactionSuccessful commits, so an exception from the delete rolls it back.
        __db.beginTransaction();
        try {
          // handle binds the entity through the deletion adapter and runs the DELETE once.
          __deletionAdapterOfListRouteEntity.handle(entity);
          __db.setTransactionSuccessful();
          return kotlin.Unit.INSTANCE;
        } finally {
          // Runs whether or not the delete threw; if setTransactionSuccessful was not reached,
          // ending the transaction rolls it back.
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  // Writes the whole array in one transaction, so either every entity is stored or, if any insert
  // throws, none is. An empty array commits an empty transaction.
  @Override
  public Object insertAll(final DatabaseListRoute[] entities, final kotlin.coroutines.Continuation<? super kotlin.Unit> continuation) {
    return androidx.room.CoroutinesRoom.execute(__db, true, new Callable<kotlin.Unit>() {
      @Override
      public kotlin.Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // Each entity is bound and executed in turn with the same compiled INSERT OR REPLACE; a
          // later entity in the array that collides with an earlier one overwrites it.
          __insertionAdapterOfListRouteEntity.insert(entities);
          __db.setTransactionSuccessful();
          return kotlin.Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  // Empties list_routes with one statement inside a transaction; observers of the table, such as
  // the LiveData counts below, are then re-queried.
  @Override
  public Object deleteAll(final kotlin.coroutines.Continuation<? super kotlin.Unit> continuation) {
    return androidx.room.CoroutinesRoom.execute(__db, true, new Callable<kotlin.Unit>() {
      @Override
      public kotlin.Unit call() throws Exception {
        // Acquired before the transaction begins and released only after it ends, so the statement
        // stays reserved for this call for the whole transaction.
        final androidx.sqlite.db.SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
        __db.beginTransaction();
        try {
          // executeUpdateDelete returns the number of rows removed, but that count is not used.
          _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return kotlin.Unit.INSTANCE;
        } finally {
          __db.endTransaction();
          // Released after endTransaction so the statement is not handed to another caller while
          // this transaction is still open.
          __preparedStmtOfDeleteAll.release(_stmt);
        }
      }
    }, continuation);
  }

  // Returns the live memberships of one list, newest first, each with its route and color. A row
  // whose route or color id matches no row comes back with null for that part, and a list with no
  // rows yields an empty list.
  @Override
  public Object getRoutesWithColor(final String listId, final kotlin.coroutines.Continuation<? super List<DatabaseListRouteWithRouteAndColor>> continuation) {
    // Rows with a deletedAt timestamp are excluded. In SQLite, NULL createdAt values sort lowest,
    // so with DESC they come after every dated row.
    final String _sql = "SELECT * FROM list_routes WHERE listId = ? AND deletedAt IS NULL ORDER BY createdAt DESC";
    // The statement is taken from Room's pool with room for one argument, and it is released in
    // the finally block after the cursor is closed.
    final androidx.room.RoomSQLiteQuery _statement = androidx.room.RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null listId binds NULL, and since listId = NULL is never true in SQL, the result is then
    // empty.
    if (listId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, listId);
    }
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    return androidx.room.CoroutinesRoom.execute(__db, true, _cancellationSignal, new Callable<List<DatabaseListRouteWithRouteAndColor>>() {
      @Override
      public List<DatabaseListRouteWithRouteAndColor> call() throws Exception {
        // The read of list_routes and the follow-up reads of routes and list_colors share one
        // transaction, so the joined rows all come from the same database state.
        __db.beginTransaction();
        try {
          // The cursor is read twice: first to collect the related ids, then to build the results.
          final Cursor _cursor = androidx.room.util.DBUtil.query(__db, _statement, true, null);
          try {
            // Column positions are looked up by name once; a missing column throws instead of
            // reading the wrong field.
            final int _cursorIndexOfListId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "listId");
            final int _cursorIndexOfRouteId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "routeId");
            final int _cursorIndexOfColorId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "colorId");
            final int _cursorIndexOfSortIndex = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "sortIndex");
            final int _cursorIndexOfIsHidden = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "isHidden");
            final int _cursorIndexOfAddedBy = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "addedBy");
            final int _cursorIndexOfCreatedAt = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
            final int _cursorIndexOfUpdatedAt = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
            final int _cursorIndexOfDeletedAt = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "deletedAt");
            final int _cursorIndexOfAcceptedAt = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "acceptedAt");
            // Both maps start with each distinct id mapped to null, and loadRoutes and loadColors
            // then fill in the values in place. Because they are maps, an id shared by several
            // rows is queried only once; three rows with the same routeId add one key.
            final androidx.collection.ArrayMap<String, RouteEntity> _collectionRoute = new androidx.collection.ArrayMap<String, RouteEntity>();
            final androidx.collection.ArrayMap<String, DatabaseListColor> _collectionColor = new androidx.collection.ArrayMap<String, DatabaseListColor>();
            while (_cursor.moveToNext()) {
              // Every row adds its routeId as a key, while a colorId is only added when the column
              // is not NULL, since a membership may have no color.
              final String _tmpKey = _cursor.getString(_cursorIndexOfRouteId);
              _collectionRoute.put(_tmpKey, null);
              if (!_cursor.isNull(_cursorIndexOfColorId)) {
                final String _tmpKey_1 = _cursor.getString(_cursorIndexOfColorId);
                _collectionColor.put(_tmpKey_1, null);
              }
            }
            // Rewinds to before the first row; without this the second loop would start past the
            // end and return an empty list.
            _cursor.moveToPosition(-1);
            // Load the related routes and colors for the collected keys
            ListRouteDaoImpl.this.loadRoutes(_collectionRoute);

            // The two loads are independent, and each issues its own IN query against a different
            // table.
            ListRouteDaoImpl.this.loadColors(_collectionColor);

            // Sized to the row count so the list does not have to grow while it is filled.
            final List<DatabaseListRouteWithRouteAndColor> _result = new ArrayList<DatabaseListRouteWithRouteAndColor>(_cursor.getCount());
            // Second pass over the same rows, now that both maps hold the loaded values.
            while (_cursor.moveToNext()) {
              final DatabaseListRoute _tmpList;
              // A DatabaseListRoute is built only when at least one of its ten columns is
              // non-NULL; if every column were NULL, the membership part of the result would be
              // null.
              if (!(_cursor.isNull(_cursorIndexOfListId) && _cursor.isNull(_cursorIndexOfRouteId) && _cursor.isNull(_cursorIndexOfColorId) && _cursor.isNull(_cursorIndexOfSortIndex) && _cursor.isNull(_cursorIndexOfIsHidden) && _cursor.isNull(_cursorIndexOfAddedBy) && _cursor.isNull(_cursorIndexOfCreatedAt) && _cursor.isNull(_cursorIndexOfUpdatedAt) && _cursor.isNull(_cursorIndexOfDeletedAt) && _cursor.isNull(_cursorIndexOfAcceptedAt))) {
                final String _tmpListId;
                if (_cursor.isNull(_cursorIndexOfListId)) {
                  _tmpListId = null;
                } else {
                  _tmpListId = _cursor.getString(_cursorIndexOfListId);
                }
                final String _tmpRouteId;
                if (_cursor.isNull(_cursorIndexOfRouteId)) {
                  _tmpRouteId = null;
                } else {
                  _tmpRouteId = _cursor.getString(_cursorIndexOfRouteId);
                }
                final String _tmpColorId;
                if (_cursor.isNull(_cursorIndexOfColorId)) {
                  _tmpColorId = null;
                } else {
                  _tmpColorId = _cursor.getString(_cursorIndexOfColorId);
                }
                final double _tmpSortIndex;
                _tmpSortIndex = _cursor.getDouble(_cursorIndexOfSortIndex);
                final boolean _tmpIsHidden;
                final int _tmp;
                _tmp = _cursor.getInt(_cursorIndexOfIsHidden);
                // Any nonzero stored value counts as hidden: 1 and 2 both give true, and 0 gives
                // false.
                _tmpIsHidden = _tmp != 0;
                final String _tmpAddedBy;
                if (_cursor.isNull(_cursorIndexOfAddedBy)) {
                  _tmpAddedBy = null;
                } else {
                  _tmpAddedBy = _cursor.getString(_cursorIndexOfAddedBy);
                }
                final Long _tmp_1;
                if (_cursor.isNull(_cursorIndexOfCreatedAt)) {
                  _tmp_1 = null;
                } else {
                  _tmp_1 = _cursor.getLong(_cursorIndexOfCreatedAt);
                }
                final Date _tmpCreatedAt;
                // timestampToDate receives the possibly null Long, so a NULL column reaches it as
                // null.
                _tmpCreatedAt = __typeConverters.timestampToDate(_tmp_1);
                final Long _tmp_2;
                if (_cursor.isNull(_cursorIndexOfUpdatedAt)) {
                  _tmp_2 = null;
                } else {
                  _tmp_2 = _cursor.getLong(_cursorIndexOfUpdatedAt);
                }
                final Date _tmpUpdatedAt;
                _tmpUpdatedAt = __typeConverters.timestampToDate(_tmp_2);
                final Long _tmp_3;
                if (_cursor.isNull(_cursorIndexOfDeletedAt)) {
                  _tmp_3 = null;
                } else {
                  _tmp_3 = _cursor.getLong(_cursorIndexOfDeletedAt);
                }
                final Date _tmpDeletedAt;
                _tmpDeletedAt = __typeConverters.timestampToDate(_tmp_3);
                final Long _tmp_4;
                if (_cursor.isNull(_cursorIndexOfAcceptedAt)) {
                  _tmp_4 = null;
                } else {
                  _tmp_4 = _cursor.getLong(_cursorIndexOfAcceptedAt);
                }
                final Date _tmpAcceptedAt;
                _tmpAcceptedAt = __typeConverters.timestampToDate(_tmp_4);
                _tmpList = new DatabaseListRoute(_tmpListId,_tmpRouteId,_tmpColorId,_tmpSortIndex,_tmpIsHidden,_tmpAddedBy,_tmpCreatedAt,_tmpUpdatedAt,_tmpDeletedAt,_tmpAcceptedAt);
              } else {
                _tmpList = null;
              }
              // The route is looked up by the same routeId that served as a key in the first pass,
              // so it is whatever loadRoutes stored there, or null when no routes row had that id.
              final RouteEntity _tmpRoute;
              final String _tmpKey_2;
              _tmpKey_2 = _cursor.getString(_cursorIndexOfRouteId);
              _tmpRoute = _collectionRoute.get(_tmpKey_2);
              final DatabaseListColor _tmpColor;
              // The color stays null both when colorId is NULL and when no list_colors row has
              // that id.
              if (!_cursor.isNull(_cursorIndexOfColorId)) {
                final String _tmpKey_3;
                _tmpKey_3 = _cursor.getString(_cursorIndexOfColorId);
                _tmpColor = _collectionColor.get(_tmpKey_3);
              } else {
                _tmpColor = null;
              }
              // Each result pairs the membership with its route and color, keeping the createdAt
              // DESC order of the query.
              final DatabaseListRouteWithRouteAndColor _item = new DatabaseListRouteWithRouteAndColor(_tmpList,_tmpRoute,_tmpColor);
              _result.add(_item);
            }
            // Marked successful only after every row is built, so an exception during mapping ends
            // the transaction without committing; this read makes no changes either way.
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            // The cursor is closed before the statement is released, so the pooled query object is
            // returned only once its results are no longer in use.
            _cursor.close();
            _statement.release();
          }
        } finally {
          // Runs last, after the cursor is closed and the statement released, and ends the
          // transaction opened before the query.
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  // Replaces each null value in the given map with the list_colors row whose id equals the key;
  // keys with no matching row keep their null value. The map is filled in place and nothing is
  // returned.
  private void loadColors(final androidx.collection.ArrayMap<String, DatabaseListColor> _map) {
    final Set<String> __mapKeySet = _map.keySet();
    // With no ids to look up, no query is built or run.
    if (__mapKeySet.isEmpty()) {
      return;
    }
    // Large key sets are loaded in batches of 999 keys
    if (_map.size() > 999) {
      // Each key needs one bound parameter, and older SQLite builds allow at most 999 per
      // statement by default. For example, 2,500 keys are loaded as batches of 999, 999 and 502.
      androidx.collection.ArrayMap<String, DatabaseListColor> _tmpInnerMap = new androidx.collection.ArrayMap<String, DatabaseListColor>(999);
      int _tmpIndex = 0;
      int _mapIndex = 0;
      final int _limit = _map.size();
      // Keys are copied in map order into an inner map. Each time it holds 999 keys, it is loaded
      // recursively (where its size no longer exceeds 999) and its results are merged back.
      while (_mapIndex < _limit) {
        _tmpInnerMap.put(_map.keyAt(_mapIndex), null);
        _mapIndex++;
        _tmpIndex++;
        if (_tmpIndex == 999) {
          loadColors(_tmpInnerMap);
          // putAll overwrites the outer map's null placeholders with whatever the inner load
          // found; keys with no row stay null in both maps.
          _map.putAll((java.util.Map<String, DatabaseListColor>) _tmpInnerMap);
          _tmpInnerMap = new androidx.collection.ArrayMap<String, DatabaseListColor>(999);
          _tmpIndex = 0;
        }
      }
      // Flushes the last partial batch; with 2,500 keys, _tmpIndex is 502 here. When the count is
      // an exact multiple such as 1,998, _tmpIndex is 0 and nothing is left over.
      if (_tmpIndex > 0) {
        loadColors(_tmpInnerMap);
        _map.putAll((java.util.Map<String, DatabaseListColor>) _tmpInnerMap);
      }
      return;
    }
    // For 999 keys or fewer, one SELECT with an IN list of placeholders fetches all the colors.
    final StringBuilder _stringBuilder = new StringBuilder();
    _stringBuilder.append("SELECT `id`,`listId`,`color`,`title`,`sortIndex`,`createdAt`,`updatedAt`,`deletedAt`,`acceptedAt` FROM `list_colors` WHERE `id` IN (");
    final int _inputSize = __mapKeySet.size();
    // Appends one placeholder per key, separated by commas; three keys give "?,?,?".
    androidx.room.util.StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // One argument per key, since the query has no other parameters.
    final int _argCount = 0 + _inputSize;
    final androidx.room.RoomSQLiteQuery _stmt = androidx.room.RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // Keys are bound in the key set's iteration order, which matches placeholder positions 1 to n.
    for (String _item : __mapKeySet) {
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    // No cursor copy and no cancellation signal are used; the transaction opened by
    // getRoutesWithColor, the only caller, covers this read.
    final Cursor _cursor = androidx.room.util.DBUtil.query(__db, _stmt, false, null);
    try {
      // getColumnIndex returns -1 instead of throwing when the id column is absent, and the map is
      // then left unchanged.
      final int _itemKeyIndex = androidx.room.util.CursorUtil.getColumnIndex(_cursor, "id");
      if (_itemKeyIndex == -1) {
        return;
      }
      final int _cursorIndexOfId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfListId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "listId");
      final int _cursorIndexOfColor = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "color");
      final int _cursorIndexOfTitle = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfSortIndex = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "sortIndex");
      final int _cursorIndexOfCreatedAt = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
      final int _cursorIndexOfUpdatedAt = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
      final int _cursorIndexOfDeletedAt = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "deletedAt");
      final int _cursorIndexOfAcceptedAt = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "acceptedAt");
      // Rows can arrive in any order, so each one is matched back to its key by its id value.
      while (_cursor.moveToNext()) {
        // A row with a NULL id cannot match a key and is skipped.
        if (!_cursor.isNull(_itemKeyIndex)) {
          final String _tmpKey;
          _tmpKey = _cursor.getString(_itemKeyIndex);
          // Only requested ids are stored, and a row's value replaces the null placeholder for its
          // key.
          if (_map.containsKey(_tmpKey)) {
            final DatabaseListColor _item_1;
            final String _tmpId;
            if (_cursor.isNull(_cursorIndexOfId)) {
              _tmpId = null;
            } else {
              _tmpId = _cursor.getString(_cursorIndexOfId);
            }
            final String _tmpListId;
            if (_cursor.isNull(_cursorIndexOfListId)) {
              _tmpListId = null;
            } else {
              _tmpListId = _cursor.getString(_cursorIndexOfListId);
            }
            final String _tmp;
            if (_cursor.isNull(_cursorIndexOfColor)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getString(_cursorIndexOfColor);
            }
            final RouteColor _tmpColor;
            // The color column text goes through the converter to a RouteColor; a NULL column
            // reaches it as null.
            _tmpColor = __typeConverters.toRouteColor(_tmp);
            final String _tmpTitle;
            if (_cursor.isNull(_cursorIndexOfTitle)) {
              _tmpTitle = null;
            } else {
              _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            }
            final double _tmpSortIndex;
            _tmpSortIndex = _cursor.getDouble(_cursorIndexOfSortIndex);
            final Long _tmp_1;
            if (_cursor.isNull(_cursorIndexOfCreatedAt)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getLong(_cursorIndexOfCreatedAt);
            }
            final Date _tmpCreatedAt;
            _tmpCreatedAt = __typeConverters.timestampToDate(_tmp_1);
            final Long _tmp_2;
            if (_cursor.isNull(_cursorIndexOfUpdatedAt)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _cursor.getLong(_cursorIndexOfUpdatedAt);
            }
            final Date _tmpUpdatedAt;
            _tmpUpdatedAt = __typeConverters.timestampToDate(_tmp_2);
            final Long _tmp_3;
            if (_cursor.isNull(_cursorIndexOfDeletedAt)) {
              _tmp_3 = null;
            } else {
              _tmp_3 = _cursor.getLong(_cursorIndexOfDeletedAt);
            }
            final Date _tmpDeletedAt;
            _tmpDeletedAt = __typeConverters.timestampToDate(_tmp_3);
            final Long _tmp_4;
            if (_cursor.isNull(_cursorIndexOfAcceptedAt)) {
              _tmp_4 = null;
            } else {
              _tmp_4 = _cursor.getLong(_cursorIndexOfAcceptedAt);
            }
            final Date _tmpAcceptedAt;
            _tmpAcceptedAt = __typeConverters.timestampToDate(_tmp_4);
            _item_1 = new DatabaseListColor(_tmpId,_tmpListId,_tmpColor,_tmpTitle,_tmpSortIndex,_tmpCreatedAt,_tmpUpdatedAt,_tmpDeletedAt,_tmpAcceptedAt);
            // Stored under the id as read; if two rows shared an id, the later one would win.
            _map.put(_tmpKey, _item_1);
          }
        }
      }
    } finally {
      // Closed in the finally block, including on the early return when the id column is absent.
      _cursor.close();
    }
  }

  // Uses the same fill-in-place scheme as loadColors, for the routes table: null placeholders are
  // replaced by RouteEntity values for ids that exist, and maps larger than 999 keys are split
  // into batches.
  private void loadRoutes(final androidx.collection.ArrayMap<String, RouteEntity> _map) {
    final Set<String> __mapKeySet = _map.keySet();
    if (__mapKeySet.isEmpty()) {
      return;
    }
    // Large key sets are loaded in batches of 999 keys
    if (_map.size() > 999) {
      // For example, 1,000 route ids become a batch of 999 followed by a final batch of 1.
      androidx.collection.ArrayMap<String, RouteEntity> _tmpInnerMap = new androidx.collection.ArrayMap<String, RouteEntity>(999);
      int _tmpIndex = 0;
      int _mapIndex = 0;
      final int _limit = _map.size();
      while (_mapIndex < _limit) {
        // Keys are read by index with keyAt, so the outer map must not change size during the
        // loop; putAll only updates keys that already exist.
        _tmpInnerMap.put(_map.keyAt(_mapIndex), null);
        _mapIndex++;
        _tmpIndex++;
        if (_tmpIndex == 999) {
          loadRoutes(_tmpInnerMap);
          _map.putAll((java.util.Map<String, RouteEntity>) _tmpInnerMap);
          _tmpInnerMap = new androidx.collection.ArrayMap<String, RouteEntity>(999);
          _tmpIndex = 0;
        }
      }
      // The last partial batch; with 1,000 ids it holds one key.
      if (_tmpIndex > 0) {
        loadRoutes(_tmpInnerMap);
        _map.putAll((java.util.Map<String, RouteEntity>) _tmpInnerMap);
      }
      return;
    }
    final StringBuilder _stringBuilder = new StringBuilder();
    // The place and metadata columns carry prefixes, as in placestreet or metadatalocale, and are
    // regrouped below into nested Place and DeviceMetadata values.
    _stringBuilder.append("SELECT `id`,`title`,`latitude`,`longitude`,`polyline`,`elevationPolyline`,`type`,`activity`,`notes`,`userId`,`createdAt`,`updatedAt`,`deletedAt`,`acceptedAt`,`locallyModifiedAt`,`placestreet`,`placesublocality`,`placelocality`,`placeadmin`,`placecountry`,`metadatadevice`,`metadataappId`,`metadataappVersion`,`metadataplatform`,`metadataplatformVersion`,`metadatatimezone`,`metadatalocale` FROM `routes` WHERE `id` IN (");
    final int _inputSize = __mapKeySet.size();
    androidx.room.util.StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    // The argument count equals the number of ids, which is at most 999 here because larger maps
    // were split above.
    final androidx.room.RoomSQLiteQuery _stmt = androidx.room.RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (String _item : __mapKeySet) {
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    // Runs within the transaction of getRoutesWithColor, the only caller.
    final Cursor _cursor = androidx.room.util.DBUtil.query(__db, _stmt, false, null);
    try {
      // If the id column is missing, the map keeps its null values.
      final int _itemKeyIndex = androidx.room.util.CursorUtil.getColumnIndex(_cursor, "id");
      if (_itemKeyIndex == -1) {
        return;
      }
      final int _cursorIndexOfId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfTitle = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfLatitude = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
      final int _cursorIndexOfLongitude = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
      final int _cursorIndexOfPolyline = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "polyline");
      final int _cursorIndexOfElevationPolyline = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "elevationPolyline");
      final int _cursorIndexOfType = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfActivity = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "activity");
      final int _cursorIndexOfNotes = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "notes");
      final int _cursorIndexOfUserId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
      final int _cursorIndexOfCreatedAt = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
      final int _cursorIndexOfUpdatedAt = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
      final int _cursorIndexOfDeletedAt = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "deletedAt");
      final int _cursorIndexOfAcceptedAt = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "acceptedAt");
      final int _cursorIndexOfLocallyModifiedAt = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "locallyModifiedAt");
      final int _cursorIndexOfStreet = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "placestreet");
      final int _cursorIndexOfSublocality = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "placesublocality");
      final int _cursorIndexOfLocality = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "placelocality");
      final int _cursorIndexOfAdmin = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "placeadmin");
      final int _cursorIndexOfCountry = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "placecountry");
      final int _cursorIndexOfDevice = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "metadatadevice");
      final int _cursorIndexOfAppId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "metadataappId");
      final int _cursorIndexOfAppVersion = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "metadataappVersion");
      final int _cursorIndexOfPlatform = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "metadataplatform");
      final int _cursorIndexOfPlatformVersion = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "metadataplatformVersion");
      final int _cursorIndexOfTimezone = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "metadatatimezone");
      final int _cursorIndexOfLocale = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "metadatalocale");
      // Each returned row is matched to its requested key by id, and rows whose id is not a key
      // are ignored.
      while (_cursor.moveToNext()) {
        final String _tmpKey;
        _tmpKey = _cursor.getString(_itemKeyIndex);
        if (_map.containsKey(_tmpKey)) {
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
          // The type and activity text is converted by TypeConverters into RouteType and
          // ActivityType values; NULL columns reach the converters as null.
          _tmpType = __typeConverters.toRouteType(_tmp);
          final String _tmp_1;
          if (_cursor.isNull(_cursorIndexOfActivity)) {
            _tmp_1 = null;
          } else {
            _tmp_1 = _cursor.getString(_cursorIndexOfActivity);
          }
          final ActivityType _tmpActivity;
          _tmpActivity = __typeConverters.toActivityType(_tmp_1);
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
          _tmpCreatedAt = __typeConverters.timestampToDate(_tmp_2);
          final Long _tmp_3;
          if (_cursor.isNull(_cursorIndexOfUpdatedAt)) {
            _tmp_3 = null;
          } else {
            _tmp_3 = _cursor.getLong(_cursorIndexOfUpdatedAt);
          }
          final Date _tmpUpdatedAt;
          _tmpUpdatedAt = __typeConverters.timestampToDate(_tmp_3);
          final Long _tmp_4;
          if (_cursor.isNull(_cursorIndexOfDeletedAt)) {
            _tmp_4 = null;
          } else {
            _tmp_4 = _cursor.getLong(_cursorIndexOfDeletedAt);
          }
          final Date _tmpDeletedAt;
          _tmpDeletedAt = __typeConverters.timestampToDate(_tmp_4);
          final Long _tmp_5;
          if (_cursor.isNull(_cursorIndexOfAcceptedAt)) {
            _tmp_5 = null;
          } else {
            _tmp_5 = _cursor.getLong(_cursorIndexOfAcceptedAt);
          }
          final Date _tmpAcceptedAt;
          _tmpAcceptedAt = __typeConverters.timestampToDate(_tmp_5);
          final Long _tmp_6;
          if (_cursor.isNull(_cursorIndexOfLocallyModifiedAt)) {
            _tmp_6 = null;
          } else {
            _tmp_6 = _cursor.getLong(_cursorIndexOfLocallyModifiedAt);
          }
          final Date _tmpLocallyModifiedAt;
          _tmpLocallyModifiedAt = __typeConverters.timestampToDate(_tmp_6);
          final Place _tmpPlace;
          // A Place is built only if at least one of the five place columns is non-NULL, so a
          // route with no place data gets null instead of an object of nulls. If only placecountry
          // is set, the result is a Place with four null fields and the country.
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
            _tmpPlace = new Place(_tmpStreet,_tmpSublocality,_tmpLocality,_tmpAdmin,_tmpCountry);
          } else {
            _tmpPlace = null;
          }
          final DeviceMetadata _tmpMetadata;
          // The same rule applies to device metadata across its seven columns: if all are NULL,
          // the DeviceMetadata is null.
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
            _tmpMetadata = new DeviceMetadata(_tmpDevice,_tmpAppId,_tmpAppVersion,_tmpPlatform,_tmpPlatformVersion,_tmpTimezone,_tmpLocale);
          } else {
            _tmpMetadata = null;
          }
          // Constructor argument order must match RouteEntity's parameter order. Place and
          // metadata come before userId here, not in column order.
          _item_1 = new RouteEntity(_tmpId,_tmpTitle,_tmpLatitude,_tmpLongitude,_tmpPolyline,_tmpElevationPolyline,_tmpType,_tmpActivity,_tmpNotes,_tmpPlace,_tmpMetadata,_tmpUserId,_tmpCreatedAt,_tmpUpdatedAt,_tmpDeletedAt,_tmpAcceptedAt,_tmpLocallyModifiedAt);
          // The route replaces the null placeholder for its id, and getRoutesWithColor later reads
          // it back by routeId.
          _map.put(_tmpKey, _item_1);
        }
      }
    } finally {
      // The cursor is closed on every path, including the early return.
      _cursor.close();
    }
  }

  // A live count of rows across all lists whose deletedAt is NULL; while the LiveData is observed,
  // Room re-runs the query whenever list_routes is reported changed.
  @Override
  public LiveData<Integer> getCount() {
    final String _sql = "SELECT count(*) FROM list_routes WHERE deletedAt IS NULL";
    final androidx.room.RoomSQLiteQuery _statement = androidx.room.RoomSQLiteQuery.acquire(_sql, 0);
    // Watching list_routes means writes through insertAll, delete or deleteAll trigger a new
    // count; false means the query runs without a transaction.
    return __db.getInvalidationTracker().createLiveData(new String[] {"list_routes"}, false, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final Cursor _cursor = androidx.room.util.DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          // Returns the first column of the first row as an Integer, or null when the cursor is
          // empty or that value is NULL.
          if (_cursor.moveToFirst()) {
            if (_cursor.isNull(0)) {
              _result = null;
            } else {
              _result = _cursor.getInt(0);
            }
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The pooled statement is returned only when the callable is finalized, because the LiveData
      // may re-run the query any number of times before then.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Works like getCount but for one list; the listId is bound once here, so the returned LiveData
  // always counts that list.
  @Override
  public LiveData<Integer> getCountForList(final String listId) {
    final String _sql = "SELECT count(*) FROM list_routes WHERE listId = ? AND deletedAt IS NULL";
    final androidx.room.RoomSQLiteQuery _statement = androidx.room.RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, listId);
    // Changes to any list's rows invalidate this LiveData too, because the tracker watches the
    // whole list_routes table; the count is then recomputed even if it stays the same.
    return __db.getInvalidationTracker().createLiveData(new String[] {"list_routes"}, false, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final Cursor _cursor = androidx.room.util.DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          if (_cursor.moveToFirst()) {
            if (_cursor.isNull(0)) {
              _result = null;
            } else {
              _result = _cursor.getInt(0);
            }
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The same release-on-finalize as getCount, freeing the statement that holds the bound
      // listId.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }
}
