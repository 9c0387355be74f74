/*
 * Implements ListColorDao through three statements built once in the constructor: an upsert over
 * all nine list_colors columns, a delete keyed on id, and a shared delete-all statement. Each
 * suspend method passes a Callable to CoroutinesRoom.execute with its transaction flag set, and
 * the continuation resumes with Unit once the Callable has run. Inside, each write sits between
 * beginTransaction and endTransaction, so an exception thrown before setTransactionSuccessful
 * rolls the write back. The color and the four dates go through one TypeConverters instance before
 * they are bound.
 */
package com.pelnerix.footpath.database;

import java.util.concurrent.Callable;

/**
 * Room access for list_colors, behind the ListColorDao that AppDatabase_Impl hands out as
 * listColorDao. As with the other DAOs here, delete removes the row with the entity's id and insertAll
 * writes the entities.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class TrackDaoImpl implements ListColorDao {
  // The database that both adapters and the shared statement are bound to, and whose transaction
  // each method opens.
  private final androidx.room.RoomDatabase __db;

  // Uses INSERT OR REPLACE, so a row that conflicts with an existing one replaces it instead of
  // failing the insert.
  private final androidx.room.EntityInsertionAdapter<DatabaseListColor> __insertionAdapterOfDatabaseListColor;

  private final androidx.room.EntityDeletionOrUpdateAdapter<DatabaseListColor> __deletionAdapterOfDatabaseListColor;

  // One compiled statement reused across calls. Each acquire must be paired with a release, which
  // deleteAll does in its finally block.
  private final androidx.room.SharedSQLiteStatement __preparedStmtOfDeleteAll;

  // Turns the color into a String and each date into a Long before binding. A null result is bound
  // as NULL.
  private final TypeConverters __typeConverters = new TypeConverters();

  public TrackDaoImpl(final androidx.room.RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfDatabaseListColor = new androidx.room.EntityInsertionAdapter<DatabaseListColor>(__db) {
      @Override
      protected String createQuery() {
        // The column order here fixes the bind indices 1 to 9 used in bind below.
        return "INSERT OR REPLACE INTO `list_colors` (`id`,`listId`,`color`,`title`,`sortIndex`,`createdAt`,`updatedAt`,`deletedAt`,`acceptedAt`) VALUES (?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(androidx.sqlite.db.SupportSQLiteStatement statement, DatabaseListColor entity) {
        // bindString does not accept null, so each nullable text column gets an explicit NULL
        // branch.
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getId());
        }
        if (entity.getListId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getListId());
        }
        // The color is bound through its converted String form, not as the model value.
        final String _tmp = __typeConverters.fromRouteColor(entity.getColor());
        if (_tmp == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, _tmp);
        }
        if (entity.getTitle() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getTitle());
        }
        // sortIndex is bound directly as a REAL, with no null branch.
        statement.bindDouble(5, entity.getSortIndex());
        // Each date is stored as the Long the converter returns. createdAt, updatedAt, deletedAt
        // and acceptedAt fill columns 6 to 9 in that order.
        final Long _tmp_1 = __typeConverters.dateToTimestamp(entity.getCreatedAt());
        if (_tmp_1 == null) {
          statement.bindNull(6);
        } else {
          statement.bindLong(6, _tmp_1);
        }
        final Long _tmp_2 = __typeConverters.dateToTimestamp(entity.getUpdatedAt());
        if (_tmp_2 == null) {
          statement.bindNull(7);
        } else {
          statement.bindLong(7, _tmp_2);
        }
        final Long _tmp_3 = __typeConverters.dateToTimestamp(entity.getDeletedAt());
        if (_tmp_3 == null) {
          statement.bindNull(8);
        } else {
          statement.bindLong(8, _tmp_3);
        }
        final Long _tmp_4 = __typeConverters.dateToTimestamp(entity.getAcceptedAt());
        if (_tmp_4 == null) {
          statement.bindNull(9);
        } else {
          statement.bindLong(9, _tmp_4);
        }
      }
    };
    this.__deletionAdapterOfDatabaseListColor = new androidx.room.EntityDeletionOrUpdateAdapter<DatabaseListColor>(__db) {
      @Override
      protected String createQuery() {
        // Only the id is bound, so the entity's other fields play no part in the match. A null id
        // binds NULL, and `id = NULL` matches no row.
        return "DELETE FROM `list_colors` WHERE `id` = ?";
      }

      @Override
      protected void bind(androidx.sqlite.db.SupportSQLiteStatement statement, DatabaseListColor entity) {
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getId());
        }
      }
    };
    this.__preparedStmtOfDeleteAll = new androidx.room.SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // There is no WHERE clause, so every row is removed, including rows whose deletedAt is
        // set.
        final String _query = "DELETE FROM list_colors";
        return _query;
      }
    };
  }

  @Override
  public Object delete(final DatabaseListColor color, final kotlin.coroutines.Continuation<? super kotlin.Unit> continuation) {
    return androidx.room.CoroutinesRoom.execute(__db, true, new Callable<kotlin.Unit>() {
      @Override
      public kotlin.Unit call() throws Exception {
        // The explicit transaction sits inside the one that execute was asked to provide.
        __db.beginTransaction();
        try {
          // handle returns the number of rows removed, which is ignored here. Deleting a row that
          // no longer exists is not an error.
          __deletionAdapterOfDatabaseListColor.handle(color);
          __db.setTransactionSuccessful();
          return kotlin.Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  @Override
  public Object insertAll(final DatabaseListColor[] colors, final kotlin.coroutines.Continuation<? super kotlin.Unit> continuation) {
    return androidx.room.CoroutinesRoom.execute(__db, true, new Callable<kotlin.Unit>() {
      @Override
      public kotlin.Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // All elements are written in one transaction, so either every row commits or none does.
          // An empty array commits nothing.
          __insertionAdapterOfDatabaseListColor.insert(colors);
          __db.setTransactionSuccessful();
          return kotlin.Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  @Override
  public Object deleteAll(final kotlin.coroutines.Continuation<? super kotlin.Unit> continuation) {
    return androidx.room.CoroutinesRoom.execute(__db, true, new Callable<kotlin.Unit>() {
      @Override
      public kotlin.Unit call() throws Exception {
        // The statement is acquired before the transaction opens and released in finally after it
        // ends, so it is returned even when the delete throws.
        final androidx.sqlite.db.SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
        __db.beginTransaction();
        try {
          // The count of deleted rows is discarded.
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
}
