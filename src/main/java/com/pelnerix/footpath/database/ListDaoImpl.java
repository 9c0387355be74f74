/*
 * Implements ListDao on a RoomDatabase. Each suspend method wraps its SQL in a Callable and hands
 * it, with the caller's continuation, to CoroutinesRoom.execute, which runs it off the calling
 * thread and resumes the caller with the result. Row reading is shared through readList,
 * readListRoute and readListColor, which find every column by name and turn stored strings and
 * timestamps back into enums and dates through TypeConverters. The insert, delete and bulk
 * statements are prepared once in the constructor and reused on each call. The two counts are
 * LiveData that re-run their query when the lists table changes.
 */
package com.pelnerix.footpath.database;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.lifecycle.LiveData;

import com.pelnerix.footpath.models.MemberRole;
import com.pelnerix.footpath.models.RouteColor;
import com.pelnerix.footpath.models.TrackSortField;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Room access for lists. As with the other DAOs here, delete removes the row with the entity's id
 * and insertAll writes the entities. The user's own lists are those with the owner role; lists
 * shared by others have any other role. Soft-deleted lists (deletedAt set) are left out of the
 * listings and counts, and lists with locallyModifiedAt set are the ones still to upload.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class ListDaoImpl implements ListDao {
  // The database that every query, transaction and invalidation tracker here runs on; the adapters
  // and shared statements are bound to it in the constructor.
  private final androidx.room.RoomDatabase __db;

  // Because of INSERT OR REPLACE, a row whose id already exists is replaced rather than rejected,
  // so insertAll also serves to update stored lists.
  private final androidx.room.EntityInsertionAdapter<DatabaseList> __insertionAdapterOfDatabaseList;

  // Matches rows by id alone; the other fields of the passed entity play no part in the delete.
  private final androidx.room.EntityDeletionOrUpdateAdapter<DatabaseList> __deletionAdapterOfDatabaseList;

  // One compiled statement, handed out by acquire and taken back by release in runStatement on
  // each call.
  private final androidx.room.SharedSQLiteStatement __preparedStmtOfDeleteAllLists;

  // The DELETE has no WHERE clause, so it removes every row of lists, soft-deleted and unsynced
  // ones included.
  private final androidx.room.SharedSQLiteStatement __preparedStmtOfDeleteAll;

  // This one instance converts enums and dates to their stored strings and timestamps and back,
  // for binding and reading alike.
  private final TypeConverters __typeConverters = new TypeConverters();

  // No SQL runs here. The constructor only keeps the database and builds the adapters and
  // statements that later calls use.
  public ListDaoImpl(final androidx.room.RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfDatabaseList = new androidx.room.EntityInsertionAdapter<DatabaseList>(__db) {
      @Override
      protected String createQuery() {
        // The twelve placeholders follow the listed column order, and bind fills them by position,
        // from 1 for id through 12 for syncToken, so a new column has to change both together.
        return "INSERT OR REPLACE INTO `lists` (`id`,`title`,`sort`,`sortIndex`,`addedBy`,`userRole`,`createdAt`,`updatedAt`,`deletedAt`,`acceptedAt`,`locallyModifiedAt`,`syncToken`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(androidx.sqlite.db.SupportSQLiteStatement statement, DatabaseList entity) {
        // Each nullable string field follows this pattern: a null value becomes SQL NULL, and any
        // other value is bound as text.
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getId());
        }
        if (entity.getTitle() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getTitle());
        }
        // The sort field is stored as the string TypeConverters gives for it, and readList turns
        // it back through toTrackSortField.
        final String _tmp = __typeConverters.fromTrackSortField(entity.getSort());
        if (_tmp == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, _tmp);
        }
        // sortIndex is a primitive double and is always bound. getAllWithCount orders the user's
        // own lists by it, highest first.
        statement.bindDouble(4, entity.getSortIndex());
        if (entity.getAddedBy() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getAddedBy());
        }
        // The stored role string is what the listing queries compare against 'owner' to split the
        // user's own lists from shared ones.
        final String _tmp_1 = __typeConverters.fromMemberRole(entity.getUserRole());
        if (_tmp_1 == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, _tmp_1);
        }
        // The five dates go through bindDate, so an unset date such as deletedAt or
        // locallyModifiedAt is stored as NULL, which the IS NULL and IS NOT NULL filters below
        // test.
        bindDate(statement, 7, entity.getCreatedAt());
        bindDate(statement, 8, entity.getUpdatedAt());
        bindDate(statement, 9, entity.getDeletedAt());
        bindDate(statement, 10, entity.getAcceptedAt());
        bindDate(statement, 11, entity.getLocallyModifiedAt());
        if (entity.getSyncToken() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getSyncToken());
        }
      }
    };
    this.__deletionAdapterOfDatabaseList = new androidx.room.EntityDeletionOrUpdateAdapter<DatabaseList>(__db) {
      @Override
      protected String createQuery() {
        // A list whose id is null never matches, because = NULL is never true in SQL.
        return "DELETE FROM `lists` WHERE `id` = ?";
      }

      @Override
      protected void bind(androidx.sqlite.db.SupportSQLiteStatement statement, DatabaseList entity) {
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getId());
        }
      }
    };
    this.__preparedStmtOfDeleteAllLists = new androidx.room.SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Clears every list's sync token, so the next sync asks for the lists from the start.
        final String _query = "UPDATE lists SET syncToken = NULL";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll = new androidx.room.SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM lists";
        return _query;
      }
    };
  }

  // Binds the Long timestamp from dateToTimestamp at the given position, or NULL when the
  // converter gives null.
  private void bindDate(androidx.sqlite.db.SupportSQLiteStatement statement, int index, Date date) {
    final Long _tmp = __typeConverters.dateToTimestamp(date);
    if (_tmp == null) {
      statement.bindNull(index);
    } else {
      statement.bindLong(index, _tmp);
    }
  }

  // The NULL check comes before getLong, because a primitive long cannot carry a missing
  // timestamp; timestampToDate then receives null.
  private Date readDate(Cursor _cursor, String column) {
    // getColumnIndexOrThrow throws when the column is missing, so a renamed column fails at the
    // first read instead of yielding nulls.
    final int _index = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, column);
    return __typeConverters.timestampToDate(_cursor.isNull(_index) ? null : _cursor.getLong(_index));
  }

  // Reads text by column name in the same way; a NULL cell comes back as null.
  private String readString(Cursor _cursor, String column) {
    final int _index = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, column);
    return _cursor.isNull(_index) ? null : _cursor.getString(_index);
  }

  // Builds one DatabaseList from the cursor's current row without moving the cursor, which the
  // caller advances. Because columns are found by name, the same reader serves both SELECT * rows
  // and the lists.* plus count rows of getListsWithCount.
  private DatabaseList readList(Cursor _cursor) {
    final TrackSortField _tmpSort = __typeConverters.toTrackSortField(readString(_cursor, "sort"));
    final double _tmpSortIndex = _cursor.getDouble(androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "sortIndex"));
    final MemberRole _tmpUserRole = __typeConverters.toMemberRole(readString(_cursor, "userRole"));
    return new DatabaseList(readString(_cursor, "id"), readString(_cursor, "title"), _tmpSort, _tmpSortIndex,
        readString(_cursor, "addedBy"), _tmpUserRole, readDate(_cursor, "createdAt"), readDate(_cursor, "updatedAt"),
        readDate(_cursor, "deletedAt"), readDate(_cursor, "acceptedAt"), readDate(_cursor, "locallyModifiedAt"),
        readString(_cursor, "syncToken"));
  }

  // Reads one list_routes row, which needs listId, routeId, colorId, sortIndex, isHidden and the
  // four date columns, so it fits only queries on that table.
  private DatabaseListRoute readListRoute(Cursor _cursor) {
    final double _tmpSortIndex = _cursor.getDouble(androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "sortIndex"));
    // isHidden is stored as an integer: any non-zero value reads as true, and 0 reads as false.
    final boolean _tmpIsHidden = _cursor.getInt(androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "isHidden")) != 0;
    return new DatabaseListRoute(readString(_cursor, "listId"), readString(_cursor, "routeId"), readString(_cursor, "colorId"),
        _tmpSortIndex, _tmpIsHidden, readString(_cursor, "addedBy"), readDate(_cursor, "createdAt"),
        readDate(_cursor, "updatedAt"), readDate(_cursor, "deletedAt"), readDate(_cursor, "acceptedAt"));
  }

  // Reads one list_colors row; the color string becomes a RouteColor through toRouteColor.
  private DatabaseListColor readListColor(Cursor _cursor) {
    final RouteColor _tmpColor = __typeConverters.toRouteColor(readString(_cursor, "color"));
    final double _tmpSortIndex = _cursor.getDouble(androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "sortIndex"));
    return new DatabaseListColor(readString(_cursor, "id"), readString(_cursor, "listId"), _tmpColor,
        readString(_cursor, "title"), _tmpSortIndex, readDate(_cursor, "createdAt"), readDate(_cursor, "updatedAt"),
        readDate(_cursor, "deletedAt"), readDate(_cursor, "acceptedAt"));
  }

  // Reads the rows of a query on one list id, one entity per row, with the given reader.
  private <T> List<T> queryByListId(String _sql, String listId, java.util.function.Function<Cursor, T> reader) {
    // Acquired on each call and released in the finally below, so each nested query made while the
    // outer cursor is open gets its own statement.
    final androidx.room.RoomSQLiteQuery _statement = androidx.room.RoomSQLiteQuery.acquire(_sql, 1);
    _statement.bindString(1, listId);
    // Runs on the calling thread, inside whatever transaction the caller holds.
    // getUnsyncedWithListRoutesAndColors calls it twice per list while its own cursor is still
    // open.
    final Cursor _cursor = androidx.room.util.DBUtil.query(__db, _statement, false, null);
    try {
      // The cursor's count sizes the list up front. An empty result gives an empty list, never
      // null.
      final List<T> _result = new ArrayList<T>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        _result.add(reader.apply(_cursor));
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Lists are picked on locallyModifiedAt alone, so soft-deleted lists are included. Soft-deleted
  // link and color rows are included as well, because neither nested query tests deletedAt.
  @Override
  public Object getUnsyncedWithListRoutesAndColors(final kotlin.coroutines.Continuation<? super List<DatabaseListWithListRoutesAndColors>> continuation) {
    final String _sql = "SELECT * FROM lists WHERE locallyModifiedAt IS NOT NULL";
    final androidx.room.RoomSQLiteQuery _statement = androidx.room.RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    // The list and its link and color rows are read in one transaction, so they agree.
    return androidx.room.CoroutinesRoom.execute(__db, true, _cancellationSignal, new Callable<List<DatabaseListWithListRoutesAndColors>>() {
      @Override
      public List<DatabaseListWithListRoutesAndColors> call() throws Exception {
        __db.beginTransaction();
        try {
          final Cursor _cursor = androidx.room.util.DBUtil.query(__db, _statement, false, null);
          try {
            final List<DatabaseListWithListRoutesAndColors> _result = new ArrayList<DatabaseListWithListRoutesAndColors>(_cursor.getCount());
            while (_cursor.moveToNext()) {
              // Each row becomes a DatabaseList first, because its id drives the two nested
              // queries. For 3 unsynced lists this runs 1 + 3 × 2 = 7 queries in all.
              final DatabaseList _list = readList(_cursor);
              final List<DatabaseListRoute> _routes = queryByListId("SELECT * FROM list_routes WHERE listId = ?", _list.getId(), ListDaoImpl.this::readListRoute);
              final List<DatabaseListColor> _colors = queryByListId("SELECT * FROM list_colors WHERE listId = ?", _list.getId(), ListDaoImpl.this::readListColor);
              _result.add(new DatabaseListWithListRoutesAndColors(_list, _routes, _colors));
            }
            // Reached only after every row has been read. If a read throws, this line is skipped,
            // and the exception passes through both finally blocks to the awaiting coroutine.
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            _cursor.close();
            _statement.release();
          }
        } finally {
          // Runs after the inner finally has closed the cursor and released the statement, so
          // nothing from the query is left open when the transaction ends.
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  // Returns null when no list has the id.
  @Override
  public Object getById(final String id, final kotlin.coroutines.Continuation<? super DatabaseList> continuation) {
    final String _sql = "SELECT * FROM lists WHERE id = ?";
    final androidx.room.RoomSQLiteQuery _statement = androidx.room.RoomSQLiteQuery.acquire(_sql, 1);
    // A null id binds NULL, and because id = NULL matches nothing in SQL, getById(null) resolves
    // to null.
    if (id == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, id);
    }
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    // false: a single read needs no transaction.
    return androidx.room.CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<DatabaseList>() {
      @Override
      public DatabaseList call() throws Exception {
        final Cursor _cursor = androidx.room.util.DBUtil.query(__db, _statement, false, null);
        try {
          // moveToFirst lands on the first matching row if there is one; no later row is read.
          return _cursor.moveToFirst() ? readList(_cursor) : null;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, continuation);
  }

  // Shared runner for the two listings. The given SQL must select every lists column plus one
  // column named count, for example "SELECT lists.*, (...) AS count", because readList and the
  // count lookup find their columns by name.
  private Object getListsWithCount(final String _sql, final kotlin.coroutines.Continuation<? super List<DatabaseListWithCount>> continuation) {
    final androidx.room.RoomSQLiteQuery _statement = androidx.room.RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    return androidx.room.CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<DatabaseListWithCount>>() {
      @Override
      public List<DatabaseListWithCount> call() throws Exception {
        final Cursor _cursor = androidx.room.util.DBUtil.query(__db, _statement, false, null);
        try {
          // Looked up once before the loop, since the index is the same for every row. A query
          // without a count column throws here before any row is read.
          final int _cursorIndexOfCount = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "count");
          final List<DatabaseListWithCount> _result = new ArrayList<DatabaseListWithCount>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            // The count is read as an int beside the list that readList builds from the same row.
            _result.add(new DatabaseListWithCount(readList(_cursor), _cursor.getInt(_cursorIndexOfCount)));
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, continuation);
  }

  // The user's own lists in their manual order (highest sortIndex first, as ListsViewModel.moveList
  // sets it), each with its count of routes.
  @Override
  public Object getAllWithCount(final kotlin.coroutines.Continuation<? super List<DatabaseListWithCount>> continuation) {
    // The subquery counts only link rows whose deletedAt is null, so a list with 5 routes, 2 of
    // them removed, shows 3.
    return getListsWithCount("SELECT lists.*, (SELECT count(*) FROM list_routes WHERE list_routes.listId = lists.id AND list_routes.deletedAt IS NULL) AS count FROM lists WHERE deletedAt IS NULL AND userRole = 'owner' ORDER BY sortIndex DESC", continuation);
  }

  // Lists shared by others, sorted by title, each with its count of routes.
  @Override
  public Object getAllWithCountSorted(final kotlin.coroutines.Continuation<? super List<DatabaseListWithCount>> continuation) {
    // userRole != 'owner' also leaves out rows whose userRole is NULL, since a comparison with
    // NULL is never true. COLLATE NOCASE ignores ASCII case, so 'alps' sorts before 'Bern', where
    // binary order would put 'Bern' first.
    return getListsWithCount("SELECT lists.*, (SELECT count(*) FROM list_routes WHERE list_routes.listId = lists.id AND list_routes.deletedAt IS NULL) AS count FROM lists WHERE deletedAt IS NULL AND userRole != 'owner' ORDER BY title COLLATE NOCASE", continuation);
  }

  // The invalidation tracker re-runs the Callable whenever the lists table is written, so
  // observers get the new count without asking again. call() never releases the statement, which
  // lets each re-run reuse it; finalize releases it.
  private LiveData<Integer> countLiveData(final String _sql) {
    final androidx.room.RoomSQLiteQuery _statement = androidx.room.RoomSQLiteQuery.acquire(_sql, 0);
    // Only 'lists' is named, so writes to list_routes or list_colors do not refresh these counts.
    // false means the query runs outside a transaction.
    return __db.getInvalidationTracker().createLiveData(new String[] {"lists"}, false, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final Cursor _cursor = androidx.room.util.DBUtil.query(__db, _statement, false, null);
        try {
          // A count(*) query always yields one non-null row, so the result is that row's value;
          // null comes back only if there is no row or the value is NULL.
          return _cursor.moveToFirst() && !_cursor.isNull(0) ? _cursor.getInt(0) : null;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public LiveData<Integer> getCount() {
    // Only deletedAt is tested, so this counts the user's own lists and shared ones alike.
    return countLiveData("SELECT count(*) FROM lists WHERE deletedAt IS NULL");
  }

  // Counts the lists still to upload.
  @Override
  public LiveData<Integer> getUnsyncedCount() {
    // There is no deletedAt filter, so a soft-deleted list that still has locallyModifiedAt set
    // counts as waiting to upload.
    return countLiveData("SELECT count(*) FROM lists WHERE locallyModifiedAt IS NOT NULL");
  }

  @Override
  public Object delete(final DatabaseList list, final kotlin.coroutines.Continuation<? super kotlin.Unit> continuation) {
    return androidx.room.CoroutinesRoom.execute(__db, true, new Callable<kotlin.Unit>() {
      @Override
      public kotlin.Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // handle binds the entity's id into the DELETE and runs it. A list with no stored row
          // changes nothing and raises no error.
          __deletionAdapterOfDatabaseList.handle(list);
          __db.setTransactionSuccessful();
          return kotlin.Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  @Override
  public Object insertAll(final DatabaseList[] lists, final kotlin.coroutines.Continuation<? super kotlin.Unit> continuation) {
    return androidx.room.CoroutinesRoom.execute(__db, true, new Callable<kotlin.Unit>() {
      @Override
      public kotlin.Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // Each list is bound and inserted in turn inside one transaction, so an exception part
          // way leaves none written. If two lists in the array share an id, only the later one
          // remains, and an empty array writes nothing.
          __insertionAdapterOfDatabaseList.insert(lists);
          __db.setTransactionSuccessful();
          return kotlin.Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  // Runs a shared statement once in its own transaction. The statement is acquired before the
  // transaction starts and given back in finally after it ends, so later calls can reuse the
  // compiled SQL even when this one throws.
  private Object runStatement(final androidx.room.SharedSQLiteStatement statement, final kotlin.coroutines.Continuation<? super kotlin.Unit> continuation) {
    return androidx.room.CoroutinesRoom.execute(__db, true, new Callable<kotlin.Unit>() {
      @Override
      public kotlin.Unit call() throws Exception {
        final androidx.sqlite.db.SupportSQLiteStatement _stmt = statement.acquire();
        __db.beginTransaction();
        try {
          // The number of changed rows that executeUpdateDelete returns is dropped, so callers get
          // Unit whether no row or every row changed.
          _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return kotlin.Unit.INSTANCE;
        } finally {
          __db.endTransaction();
          statement.release(_stmt);
        }
      }
    }, continuation);
  }

  @Override
  public Object deleteAllLists(final kotlin.coroutines.Continuation<? super kotlin.Unit> continuation) {
    // Runs the prepared syncToken update through runStatement in one transaction.
    return runStatement(__preparedStmtOfDeleteAllLists, continuation);
  }

  @Override
  public Object deleteAll(final kotlin.coroutines.Continuation<? super kotlin.Unit> continuation) {
    // Runs the shared DELETE FROM lists statement through runStatement, removing every list row in
    // one transaction.
    return runStatement(__preparedStmtOfDeleteAll, continuation);
  }
}
