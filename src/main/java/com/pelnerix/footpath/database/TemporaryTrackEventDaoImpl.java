package com.pelnerix.footpath.database;

import android.database.Cursor;
import android.os.CancellationSignal;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Room access for temporary_track_events. Event types are stored as their enum names, so
 * eventTypeToString and toEventType must stay exact inverses.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class TemporaryTrackEventDaoImpl implements TemporaryTrackEventDao {
  private final androidx.room.p __db;

  private final androidx.room.k_2<DatabaseTemporaryTrackEvent> __insertionAdapterOfDatabaseTemporaryTrackEvent;

  private final androidx.room.A __preparedStmtOfDeleteAll;

  public TemporaryTrackEventDaoImpl(androidx.room.p __db) {
    this.__db = __db;
    this.__insertionAdapterOfDatabaseTemporaryTrackEvent = new androidx.room.k_2<DatabaseTemporaryTrackEvent>(__db) {
      @Override
      public String b() {
        // nullif turns an id of 0 into NULL, so an event with id 0 does not insert 0 as its key.
        // OR ABORT makes a constraint conflict fail the statement with an exception.
        return "INSERT OR ABORT INTO `temporary_track_events` (`timestamp`,`type`,`json`,`id`) VALUES (?,?,?,nullif(?, 0))";
      }

      @Override
      public void d(f.s.a.f_2 stmt, DatabaseTemporaryTrackEvent value) {
        // Bind positions 1 to 4 follow the column list in the SQL above: timestamp, type, json,
        // id.
        stmt.o0(1, value.getTimestamp());
        // A null type or json is bound as SQL NULL rather than as a string.
        if (value.getType() == null) {
          stmt.M(2);
        } else {
          final String _tmp = eventTypeToString(value.getType());
          stmt.y(2, _tmp);
        }
        if (value.getJson() == null) {
          stmt.M(3);
        } else {
          stmt.y(3, value.getJson());
        }
        // The raw id is bound here; the SQL itself maps 0 to NULL.
        stmt.o0(4, value.getId());
      }
    };
    // Deletion adapter for tracks; it is built but never kept or used.
    new androidx.room.j_2<DatabaseTrack>(__db) {
      @Override
      public String b() {
        return "DELETE FROM `tracks` WHERE `id` = ?";
      }

      @Override
      public void d(f.s.a.f_2 stmt, DatabaseTrack value) {
        if (value.getId() == null) {
          stmt.M(1);
        } else {
          stmt.y(1, value.getId());
        }
      }
    };
    this.__preparedStmtOfDeleteAll = new androidx.room.A(__db) {
      @Override
      public String b() {
        final String _query = "DELETE FROM temporary_track_events";
        return _query;
      }
    };
  }

  // The returned names are what get stored. Renaming a constant changes the stored text, and rows
  // written under the old name will then fail in toEventType.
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
      // This is reached only if a constant is added to TrackEventType without a case here;
      // toEventType needs the matching case too.
      default:
        throw new IllegalArgumentException("Can't convert enum to string, unknown enum value: " + value);
    }
  }

  // Maps stored names back to constants. The match is exact and case-sensitive; any unknown string
  // throws IllegalArgumentException, which fails the whole getAll read.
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
  public Object insert(final DatabaseTemporaryTrackEvent[] events, kotlin.p.d<? super kotlin.l_2> continuation) {
    return androidx.room.f_2.b(__db, true, new Callable<kotlin.l_2>() {
      @Override
      public kotlin.l_2 call() throws Exception {
        // The whole events array is written between c() and g(). g() runs in finally, so it also
        // runs when one insert throws.
        __db.c();
        try {
          __insertionAdapterOfDatabaseTemporaryTrackEvent.f(events);
          __db.w();
          return kotlin.l_2.a;
        } finally {
          __db.g();
        }
      }
    }, continuation);
  }

  @Override
  public Object deleteAll(kotlin.p.d<? super kotlin.l_2> continuation) {
    return androidx.room.f_2.b(__db, true, new Callable<kotlin.l_2>() {
      @Override
      public kotlin.l_2 call() throws Exception {
        // The statement is obtained before the try and handed back through c(_stmt) in finally,
        // after g(), so it is returned even when the delete throws.
        final f.s.a.f_2 _stmt = __preparedStmtOfDeleteAll.a();
        __db.c();
        try {
          _stmt.C();
          __db.w();
          return kotlin.l_2.a;
        } finally {
          __db.g();
          __preparedStmtOfDeleteAll.c(_stmt);
        }
      }
    }, continuation);
  }

  @Override
  public Object getAll(kotlin.p.d<? super List<DatabaseTemporaryTrackEvent>> continuation) {
    // Rows come back ordered by timestamp only. Events sharing a timestamp have no defined order
    // among themselves.
    final String _sql = "SELECT * FROM temporary_track_events ORDER BY timestamp";
    final androidx.room.x _statement = androidx.room.x.g(_sql, 0);
    // The signal is passed along with the query so that cancelling the calling coroutine can stop
    // it.
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    return androidx.room.f_2.a(__db, false, _cancellationSignal, new Callable<List<DatabaseTemporaryTrackEvent>>() {
      @Override
      public List<DatabaseTemporaryTrackEvent> call() throws Exception {
        final Cursor _cursor = androidx.preference.m.b(__db, _statement, false, null);
        try {
          final int _cursorIndexOfTimestamp = androidx.room.F.b.b(_cursor, "timestamp");
          final int _cursorIndexOfType = androidx.room.F.b.b(_cursor, "type");
          final int _cursorIndexOfJson = androidx.room.F.b.b(_cursor, "json");
          final int _cursorIndexOfId = androidx.room.F.b.b(_cursor, "id");
          final List<DatabaseTemporaryTrackEvent> _result = new ArrayList<DatabaseTemporaryTrackEvent>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final DatabaseTemporaryTrackEvent _item;
            final long _tmpTimestamp;
            _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
            final DatabaseTemporaryTrackEvent.TrackEventType _tmpType;
            final String _tmp;
            // The type column is read with no isNull check, unlike json. A NULL type reaches
            // toEventType, which returns null for a null input.
            _tmp = _cursor.getString(_cursorIndexOfType);
            _tmpType = toEventType(_tmp);
            final String _tmpJson;
            if (_cursor.isNull(_cursorIndexOfJson)) {
              _tmpJson = null;
            } else {
              _tmpJson = _cursor.getString(_cursorIndexOfJson);
            }
            final int _tmpId;
            // The id is read as an int, though it is bound on insert through o0, the same call
            // used for the long timestamp.
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            _item = new DatabaseTemporaryTrackEvent(_tmpTimestamp,_tmpType,_tmpJson,_tmpId);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.u();
        }
      }
    }, continuation);
  }

  // This is a blocking call, unlike the suspend-style methods above, so it must not run on a
  // thread that cannot wait on the database.
  @Override
  public boolean hasEvents() {
    // EXISTS yields a single row holding 0 or 1, so one getInt(0) is enough to answer.
    final String _sql = "SELECT EXISTS(SELECT * FROM temporary_track_events)";
    final androidx.room.x _statement = androidx.room.x.g(_sql, 0);
    __db.b();
    final Cursor _cursor = androidx.preference.m.b(__db, _statement, false, null);
    try {
      final boolean _result;
      // If no row comes back at all, the answer is false instead of an error.
      if(_cursor.moveToFirst()) {
        final int _tmp;
        _tmp = _cursor.getInt(0);
        _result = _tmp != 0;
      } else {
        _result = false;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.u();
    }
  }
}
