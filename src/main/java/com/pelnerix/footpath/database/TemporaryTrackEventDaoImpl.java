/*
 * Stores and retrieves temporary track events in the `temporary_track_events` table through Room.
 * `insertAll` writes a whole array in one transaction, and `deleteAll` empties the table. `getAll`
 * reads every row back, ordered by timestamp. `isEmpty` answers on the calling thread, while the
 * other three run through `CoroutinesRoom.execute` with the caller's continuation. The event type
 * is stored as text: `eventTypeToString` produces it on insert and `toEventType` parses it on
 * read, so the two must stay in step. A constant added to the enum needs a case in both, or insert
 * or read throws.
 */
package com.pelnerix.footpath.database;

import android.database.Cursor;
import android.os.CancellationSignal;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "deprecation"})
public final class TemporaryTrackEventDaoImpl implements TemporaryTrackEventDao {
  // Database that every statement, transaction and query in this class runs against. It is set
  // once by the constructor and shared by the adapters built there.
  private final androidx.room.RoomDatabase __db;

  // Built in the constructor and used only by `insertAll`. It binds one event per executed insert,
  // with values taken from the entity's getters.
  private final androidx.room.EntityInsertionAdapter<DatabaseTemporaryTrackEvent> __insertionAdapterOfDatabaseTemporaryTrackEvent;

  // One reusable `DELETE` statement. Each use must `acquire()` it and later `release()` it, as
  // `deleteAll` does in its finally block.
  private final androidx.room.SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public TemporaryTrackEventDaoImpl(androidx.room.RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfDatabaseTemporaryTrackEvent = new androidx.room.EntityInsertionAdapter<DatabaseTemporaryTrackEvent>(__db) {
      @Override
      public String createQuery() {
        // The id goes through `nullif(?, 0)`, so an event whose id is 0 is inserted with a NULL
        // id, and any other id, such as 7, is written as given. Because of `OR ABORT`, a
        // constraint violation fails the statement instead of replacing the existing row.
        return "INSERT OR ABORT INTO `temporary_track_events` (`timestamp`,`type`,`json`,`id`) VALUES (?,?,?,nullif(?, 0))";
      }

      @Override
      public void bind(androidx.sqlite.db.SupportSQLiteStatement stmt, DatabaseTemporaryTrackEvent value) {
        // Bind positions follow the column list in `createQuery`: 1 timestamp, 2 type, 3 json, 4
        // id. Reordering either one alone would put values in the wrong columns.
        stmt.bindLong(1, value.getTimestamp());
        if (value.getType() == null) {
          stmt.bindNull(2);
        } else {
          // The type is written as text that spells the enum constant, for example `SegmentStart`
          // becomes "SegmentStart". This is the text `toEventType` expects when the row is read
          // back.
          final String _tmp = eventTypeToString(value.getType());
          stmt.bindString(2, _tmp);
        }
        if (value.getJson() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getJson());
        }
        // An id of 0 is bound here as 0, and `nullif` in the query turns it into NULL.
        stmt.bindLong(4, value.getId());
      }
    };
    // Deletion adapter for tracks; it is built but never kept or used.
    new androidx.room.EntityDeletionOrUpdateAdapter<DatabaseTrack>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `tracks` WHERE `id` = ?";
      }

      @Override
      public void bind(androidx.sqlite.db.SupportSQLiteStatement stmt, DatabaseTrack value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
      }
    };
    this.__preparedStmtOfDeleteAll = new androidx.room.SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The statement has no WHERE clause, so it removes every row in the table.
        final String _query = "DELETE FROM temporary_track_events";
        return _query;
      }
    };
  }

  // Maps each of the ten constants to a string spelled the same way. A null type gives null, and
  // the bind step binds NULL for that case before reaching here. A constant with no case falls to
  // the default and throws `IllegalArgumentException`, which fails the insert.
  private String eventTypeToString(final DatabaseTemporaryTrackEvent.TrackEventType value) {
    if (value == null) {
      return null;
    }
    switch (value) {
      case Track:
        return "Track";
      case SegmentStart:
        return "SegmentStart";
      case SegmentEnd:
        return "SegmentEnd";
      case TrackPoint:
        return "TrackPoint";
      case TrackMetadata:
        return "TrackMetadata";
      case HeartratePoint:
        return "HeartratePoint";
      case StepPoint:
        return "StepPoint";
      case CaloriePoint:
        return "CaloriePoint";
      case DeviceMotionPoint:
        return "DeviceMotionPoint";
      case TrackMotionInterval:
        return "TrackMotionInterval";
      default:
        throw new IllegalArgumentException("Can't convert enum to string, unknown enum value: " + value);
    }
  }

  // Inverse of `eventTypeToString`, used by `getAll`. The match is exact and case-sensitive:
  // "TrackPoint" gives `TrackPoint`, while "trackpoint" or any other unknown text throws
  // `IllegalArgumentException` and fails the whole read. Null returns null.
  private DatabaseTemporaryTrackEvent.TrackEventType toEventType(final String value) {
    if (value == null) {
      return null;
    }
    switch (value) {
      case "HeartratePoint":
        return DatabaseTemporaryTrackEvent.TrackEventType.HeartratePoint;
      case "SegmentEnd":
        return DatabaseTemporaryTrackEvent.TrackEventType.SegmentEnd;
      case "TrackPoint":
        return DatabaseTemporaryTrackEvent.TrackEventType.TrackPoint;
      case "StepPoint":
        return DatabaseTemporaryTrackEvent.TrackEventType.StepPoint;
      case "DeviceMotionPoint":
        return DatabaseTemporaryTrackEvent.TrackEventType.DeviceMotionPoint;
      case "Track":
        return DatabaseTemporaryTrackEvent.TrackEventType.Track;
      case "TrackMotionInterval":
        return DatabaseTemporaryTrackEvent.TrackEventType.TrackMotionInterval;
      case "SegmentStart":
        return DatabaseTemporaryTrackEvent.TrackEventType.SegmentStart;
      case "CaloriePoint":
        return DatabaseTemporaryTrackEvent.TrackEventType.CaloriePoint;
      case "TrackMetadata":
        return DatabaseTemporaryTrackEvent.TrackEventType.TrackMetadata;
      default:
        throw new IllegalArgumentException("Can't convert value to enum, unknown value: " + value);
    }
  }

  @Override
  public Object insertAll(final DatabaseTemporaryTrackEvent[] events, kotlin.coroutines.Continuation<? super kotlin.Unit> continuation) {
    return androidx.room.CoroutinesRoom.execute(__db, true, new Callable<kotlin.Unit>() {
      @Override
      public kotlin.Unit call() throws Exception {
        // The whole events array is written between beginTransaction() and endTransaction(). endTransaction() runs in finally, so it also
        // runs when one insert throws.
        __db.beginTransaction();
        try {
          __insertionAdapterOfDatabaseTemporaryTrackEvent.insert(events);
          // This is reached only if every insert succeeded. If any insert throws, it is skipped,
          // and `endTransaction()` rolls back the whole batch instead of keeping the rows written
          // before the failure.
          __db.setTransactionSuccessful();
          return kotlin.Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  @Override
  public Object deleteAll(kotlin.coroutines.Continuation<? super kotlin.Unit> continuation) {
    return androidx.room.CoroutinesRoom.execute(__db, true, new Callable<kotlin.Unit>() {
      @Override
      public kotlin.Unit call() throws Exception {
        // The statement is obtained before the try and handed back through release(_stmt) in finally,
        // after endTransaction(), so it is returned even when the delete throws.
        final androidx.sqlite.db.SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
        __db.beginTransaction();
        try {
          // The count of deleted rows returned by `executeUpdateDelete()` is not used, so clearing
          // an already empty table completes the same way as clearing a full one.
          _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return kotlin.Unit.INSTANCE;
        } finally {
          __db.endTransaction();
          __preparedStmtOfDeleteAll.release(_stmt);
        }
      }
    }, continuation);
  }

  @Override
  public Object getAll(kotlin.coroutines.Continuation<? super List<DatabaseTemporaryTrackEvent>> continuation) {
    // Rows come back ordered by timestamp, and events sharing a timestamp in insertion order.
    final String _sql = "SELECT * FROM temporary_track_events ORDER BY timestamp, rowid";
    final androidx.room.RoomSQLiteQuery _statement = androidx.room.RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    // `false` here is the in-transaction flag, unlike the writes above, and the cancellation
    // signal is handed to `execute` along with the callable.
    return androidx.room.CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<DatabaseTemporaryTrackEvent>>() {
      @Override
      public List<DatabaseTemporaryTrackEvent> call() throws Exception {
        final Cursor _cursor = androidx.room.util.DBUtil.query(__db, _statement, false, null);
        try {
          // Columns are located by name, not by position, so a change in the column order of
          // `SELECT *` does not matter. A missing column throws.
          final int _cursorIndexOfTimestamp = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
          final int _cursorIndexOfType = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          final int _cursorIndexOfJson = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "json");
          final int _cursorIndexOfId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          // The list is sized from the cursor's row count, so it holds every row without
          // regrowing, and an empty table gives an empty list.
          final List<DatabaseTemporaryTrackEvent> _result = new ArrayList<DatabaseTemporaryTrackEvent>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final DatabaseTemporaryTrackEvent _item;
            final long _tmpTimestamp;
            _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
            final DatabaseTemporaryTrackEvent.TrackEventType _tmpType;
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfType);
            // The stored text is turned back into the enum here. An unrecognised value throws, and
            // the finally block below still closes the cursor.
            _tmpType = toEventType(_tmp);
            final String _tmpJson;
            if (_cursor.isNull(_cursorIndexOfJson)) {
              _tmpJson = null;
            } else {
              _tmpJson = _cursor.getString(_cursorIndexOfJson);
            }
            final int _tmpId;
            // The id is read as an int, though it is bound on insert through bindLong, the same call
            // used for the long timestamp.
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            _item = new DatabaseTemporaryTrackEvent(_tmpTimestamp,_tmpType,_tmpJson,_tmpId);
            _result.add(_item);
          }
          return _result;
        } finally {
          // The cursor is closed before the statement is released, on success and on any exception
          // thrown while building items.
          _cursor.close();
          _statement.release();
        }
      }
    }, continuation);
  }

  @Override
  public boolean isEmpty() {
    final String _sql = "SELECT EXISTS(SELECT * FROM temporary_track_events)";
    final androidx.room.RoomSQLiteQuery _statement = androidx.room.RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = androidx.room.util.DBUtil.query(__db, _statement, false, null);
    try {
      final boolean _result;
      // If no row comes back at all, the table counts as empty instead of an error.
      if(_cursor.moveToFirst()) {
        final int _tmp;
        _tmp = _cursor.getInt(0);
        // `EXISTS` yields 1 when at least one row is present and 0 otherwise. With 3 rows, `_tmp`
        // is 1 and the result is false; with none, `_tmp` is 0 and the result is true.
        _result = _tmp == 0;
      } else {
        _result = true;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
