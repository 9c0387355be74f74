/*
 * Defines and maintains the app's SQLite schema through Room: seven tables covering lists, list
 * entries, list colors, routes, a full-text index over routes, tracks and temporary track events.
 * Room calls createInvalidationTracker and createOpenHelper while it sets the database up. The
 * delegate built in createOpenHelper creates, drops, validates and reopens the schema, and it
 * keeps the routes_fts index in step with routes through triggers that are dropped around
 * migrations and then restored. clearAllTables empties every table inside one transaction and then
 * compacts the file. Each DAO getter builds its DAO once, passing this database, and caches it in
 * a volatile field shared across threads.
 */
package com.pelnerix.footpath.database;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

@SuppressWarnings("unchecked")
public final class AppDatabase_Impl extends AppDatabase {
  /**
   * The DAO fields start null and are filled lazily by their getters. They are volatile so that a
   * thread reading one outside the lock sees a fully built DAO and not a partly published one.
   */
  private volatile RouteDao routeDao;

  private volatile ListDao listDao;

  private volatile ListColorDao listColorDao;

  private volatile TrackDao trackDao;

  private volatile TemporaryTrackEventDao temporaryTrackEventDao;

  private volatile ListRouteDao listRouteDao;

  @Override
  protected androidx.room.InvalidationTracker createInvalidationTracker() {
    // Maps the FTS table to its content table, so queries that read routes_fts are invalidated
    // whenever rows in routes change. Those rows reach routes_fts only through the triggers, which
    // the tracker does not watch.
    final HashMap<String, String> shadowTablesMap = new HashMap<String, String>(1);
    shadowTablesMap.put("routes_fts", "routes");
    // Empty because the schema declares no database views.
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Lists every table whose changes observers can watch. A table that is added to the schema but
    // left out of this list would never notify observers or invalidate their queries.
    return new androidx.room.InvalidationTracker(this, shadowTablesMap, _viewTables, "lists","list_routes","list_colors","routes","routes_fts","tracks","temporary_track_events");
  }

  @Override
  protected androidx.sqlite.db.SupportSQLiteOpenHelper createOpenHelper(androidx.room.DatabaseConfiguration configuration) {
    // The delegate is built for schema version 4. The first string passed after it is the identity
    // hash that createAllTables stores in room_master_table, and RoomOpenHelper compares the
    // stored value with it when it opens an existing file.
    final androidx.room.RoomOpenHelper _openCallback = new androidx.room.RoomOpenHelper(configuration, new androidx.room.RoomOpenHelper.Delegate(4) {
      @Override
      public void createAllTables(androidx.sqlite.db.SupportSQLiteDatabase _db) {
        // Runs only when the database file is new. Every statement uses IF NOT EXISTS, so running
        // it again over existing tables leaves them as they are.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `lists` (`id` TEXT NOT NULL, `title` TEXT, `sort` TEXT NOT NULL, `sortIndex` REAL NOT NULL, `addedBy` TEXT, `userRole` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, `deletedAt` INTEGER, `acceptedAt` INTEGER, `locallyModifiedAt` INTEGER, `syncToken` TEXT, PRIMARY KEY(`id`))");
        // The primary key spans listId and routeId, so one route can appear in many lists but only
        // once in each list. Adding it to two lists makes two rows, for example (L1, R1) and (L2,
        // R1).
        _db.execSQL("CREATE TABLE IF NOT EXISTS `list_routes` (`listId` TEXT NOT NULL, `routeId` TEXT NOT NULL, `colorId` TEXT, `sortIndex` REAL NOT NULL, `isHidden` INTEGER NOT NULL, `addedBy` TEXT, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, `deletedAt` INTEGER, `acceptedAt` INTEGER, PRIMARY KEY(`listId`, `routeId`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `list_colors` (`id` TEXT NOT NULL, `listId` TEXT NOT NULL, `color` TEXT NOT NULL, `title` TEXT, `sortIndex` REAL NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, `deletedAt` INTEGER, `acceptedAt` INTEGER, PRIMARY KEY(`id`))");
        // The id column is a TEXT primary key, so SQLite still gives each row a hidden integer
        // rowid. The FTS triggers below use that rowid as the docid.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `routes` (`id` TEXT NOT NULL, `title` TEXT, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `polyline` TEXT, `elevationPolyline` TEXT, `type` TEXT NOT NULL, `activity` TEXT NOT NULL, `notes` TEXT, `userId` TEXT, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, `deletedAt` INTEGER, `acceptedAt` INTEGER, `locallyModifiedAt` INTEGER, `placestreet` TEXT, `placesublocality` TEXT, `placelocality` TEXT, `placeadmin` TEXT, `placecountry` TEXT, `metadatadevice` TEXT, `metadataappId` TEXT, `metadataappVersion` TEXT, `metadataplatform` TEXT, `metadataplatformVersion` TEXT, `metadatatimezone` TEXT, `metadatalocale` TEXT, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_routes_createdAt` ON `routes` (`createdAt`)");
        // The composite index leads with latitude. It serves filters on latitude alone or on both
        // coordinates, but not on longitude alone.
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_routes_latitude_longitude` ON `routes` (`latitude`, `longitude`)");
        // content=`routes` makes this an external-content FTS4 table: it stores only the index and
        // reads column values back from routes by rowid. notindexed=`id` keeps id retrievable but
        // not searchable.
        _db.execSQL("CREATE VIRTUAL TABLE IF NOT EXISTS `routes_fts` USING FTS4(`id` TEXT NOT NULL, `title` TEXT NOT NULL, `placestreet` TEXT, `placesublocality` TEXT, `placelocality` TEXT, `placeadmin` TEXT, `placecountry` TEXT, content=`routes`, notindexed=`id`)");
        // Before a routes row changes, its old entry is removed from the index under its old
        // rowid, so the index never keeps terms from the text that is being replaced.
        _db.execSQL("CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_routes_fts_BEFORE_UPDATE BEFORE UPDATE ON `routes` BEGIN DELETE FROM `routes_fts` WHERE `docid`=OLD.`rowid`; END");
        // Removes the index entry before the row disappears, while OLD.rowid still identifies it.
        // clearAllTables relies on this to empty routes_fts when it deletes from routes.
        _db.execSQL("CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_routes_fts_BEFORE_DELETE BEFORE DELETE ON `routes` BEGIN DELETE FROM `routes_fts` WHERE `docid`=OLD.`rowid`; END");
        // Together with the BEFORE UPDATE trigger, this turns each update into a delete followed
        // by a reinsert. A route with rowid 7 whose title changes loses docid 7 and then gets
        // docid 7 back with the new title and place text.
        _db.execSQL("CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_routes_fts_AFTER_UPDATE AFTER UPDATE ON `routes` BEGIN INSERT INTO `routes_fts`(`docid`, `id`, `title`, `placestreet`, `placesublocality`, `placelocality`, `placeadmin`, `placecountry`) VALUES (NEW.`rowid`, NEW.`id`, NEW.`title`, NEW.`placestreet`, NEW.`placesublocality`, NEW.`placelocality`, NEW.`placeadmin`, NEW.`placecountry`); END");
        // Indexes each new route under its rowid, so a match in routes_fts can be joined back to
        // routes through docid = rowid.
        _db.execSQL("CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_routes_fts_AFTER_INSERT AFTER INSERT ON `routes` BEGIN INSERT INTO `routes_fts`(`docid`, `id`, `title`, `placestreet`, `placesublocality`, `placelocality`, `placeadmin`, `placecountry`) VALUES (NEW.`rowid`, NEW.`id`, NEW.`title`, NEW.`placestreet`, NEW.`placesublocality`, NEW.`placelocality`, NEW.`placeadmin`, NEW.`placecountry`); END");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `tracks` (`id` TEXT NOT NULL, `title` TEXT, `type` TEXT NOT NULL, `activity` TEXT NOT NULL, `notes` TEXT, `routeId` TEXT, `startTimestamp` INTEGER, `endTimestamp` INTEGER, `polylines` TEXT NOT NULL, `latitude` REAL, `longitude` REAL, `distance` REAL NOT NULL, `duration` REAL NOT NULL, `movingDuration` REAL NOT NULL, `topSpeed` REAL NOT NULL, `medianSpeed` REAL NOT NULL, `medianCadence` REAL NOT NULL, `ascent` REAL NOT NULL, `ascentDistance` REAL NOT NULL, `ascentDuration` REAL NOT NULL, `descent` REAL NOT NULL, `descentDistance` REAL NOT NULL, `descentDuration` REAL NOT NULL, `segments` TEXT, `processingVersion` INTEGER NOT NULL, `isUserEntered` INTEGER NOT NULL, `rawDataRemoteUrl` TEXT, `userId` TEXT, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, `deletedAt` INTEGER, `acceptedAt` INTEGER, `locallyModifiedAt` INTEGER, `placestreet` TEXT, `placesublocality` TEXT, `placelocality` TEXT, `placeadmin` TEXT, `placecountry` TEXT, `metadatadevice` TEXT, `metadataappId` TEXT, `metadataappVersion` TEXT, `metadataplatform` TEXT, `metadataplatformVersion` TEXT, `metadatatimezone` TEXT, `metadatalocale` TEXT, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_tracks_startTimestamp` ON `tracks` (`startTimestamp`)");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_tracks_createdAt` ON `tracks` (`createdAt`)");
        // AUTOINCREMENT keeps a counter in sqlite_sequence, so an id is never reused, even after
        // the rows are deleted. clearAllTables does not reset that counter.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `temporary_track_events` (`timestamp` INTEGER NOT NULL, `type` TEXT NOT NULL, `json` TEXT NOT NULL, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)");
        // Room reads the stored identity hash from this table to detect a file whose schema does
        // not match this code. INSERT OR REPLACE keeps it to a single row.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'f0e63ddf86b9131b6481382540b884cc')");
      }

      @Override
      public void dropAllTables(androidx.sqlite.db.SupportSQLiteDatabase _db) {
        // Used when Room rebuilds the database instead of migrating it. Dropping routes also drops
        // its FTS triggers, because SQLite removes a table's triggers along with the table.
        _db.execSQL("DROP TABLE IF EXISTS `lists`");
        _db.execSQL("DROP TABLE IF EXISTS `list_routes`");
        _db.execSQL("DROP TABLE IF EXISTS `list_colors`");
        _db.execSQL("DROP TABLE IF EXISTS `routes`");
        _db.execSQL("DROP TABLE IF EXISTS `routes_fts`");
        _db.execSQL("DROP TABLE IF EXISTS `tracks`");
        _db.execSQL("DROP TABLE IF EXISTS `temporary_track_events`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            Objects.requireNonNull(mCallbacks.get(_i));
          }
        }
      }

      @Override
      public void onCreate(androidx.sqlite.db.SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            Objects.requireNonNull(mCallbacks.get(_i));
          }
        }
      }

      // Runs on every open, after any create or migrate step.
      @Override
      public void onOpen(androidx.sqlite.db.SupportSQLiteDatabase _db) {
        // Sets the database before the tracker is initialised and before any callback runs, so
        // work done in an onOpen callback already finds the handle in place.
        mDatabase = _db;
        // Sets up the change tracking that invalidates observed queries. It must run before
        // callbacks that might query or write through observed tables.
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            // User callbacks are called in the order they were registered.
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      // Restores the four sync triggers after a migration, because onPreMigrate removed them. The
      // statements are the same as in createAllTables, and IF NOT EXISTS makes this harmless when
      // the triggers are already present.
      @Override
      public void onPostMigrate(androidx.sqlite.db.SupportSQLiteDatabase _db) {
        _db.execSQL("CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_routes_fts_BEFORE_UPDATE BEFORE UPDATE ON `routes` BEGIN DELETE FROM `routes_fts` WHERE `docid`=OLD.`rowid`; END");
        _db.execSQL("CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_routes_fts_BEFORE_DELETE BEFORE DELETE ON `routes` BEGIN DELETE FROM `routes_fts` WHERE `docid`=OLD.`rowid`; END");
        _db.execSQL("CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_routes_fts_AFTER_UPDATE AFTER UPDATE ON `routes` BEGIN INSERT INTO `routes_fts`(`docid`, `id`, `title`, `placestreet`, `placesublocality`, `placelocality`, `placeadmin`, `placecountry`) VALUES (NEW.`rowid`, NEW.`id`, NEW.`title`, NEW.`placestreet`, NEW.`placesublocality`, NEW.`placelocality`, NEW.`placeadmin`, NEW.`placecountry`); END");
        _db.execSQL("CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_routes_fts_AFTER_INSERT AFTER INSERT ON `routes` BEGIN INSERT INTO `routes_fts`(`docid`, `id`, `title`, `placestreet`, `placesublocality`, `placelocality`, `placeadmin`, `placecountry`) VALUES (NEW.`rowid`, NEW.`id`, NEW.`title`, NEW.`placestreet`, NEW.`placesublocality`, NEW.`placelocality`, NEW.`placeadmin`, NEW.`placecountry`); END");
      }

      @Override
      public void onPreMigrate(androidx.sqlite.db.SupportSQLiteDatabase _db) {
        // Removes the FTS sync triggers before migration steps run, so schema changes to routes in
        // a migration do not fire them. onPostMigrate puts them back.
        androidx.room.util.DBUtil.dropFtsSyncTriggers(_db);
      }

      // Checks that the tables on disk match the schema this code expects. The tables are checked
      // in a fixed order, and the method returns at the first mismatch. A false result makes Room
      // refuse to use the database, with the message showing the expected and the found table
      // shapes.
      @Override
      public androidx.room.RoomOpenHelper.ValidationResult onValidateSchema(androidx.sqlite.db.SupportSQLiteDatabase _db) {
        // The map's capacity matches the 12 columns in the CREATE statement for lists.
        final HashMap<String, androidx.room.util.TableInfo.Column> _columnsLists = new HashMap<String, androidx.room.util.TableInfo.Column>(12);
        // The Column arguments are the name, the declared type, the NOT NULL flag, the primary key
        // position (0 for a column outside the key), the default value and the origin flag. Here
        // id is NOT NULL and is the first and only key column.
        _columnsLists.put("id", new androidx.room.util.TableInfo.Column("id", "TEXT", true, 1, null, 1));
        _columnsLists.put("title", new androidx.room.util.TableInfo.Column("title", "TEXT", false, 0, null, 1));
        _columnsLists.put("sort", new androidx.room.util.TableInfo.Column("sort", "TEXT", true, 0, null, 1));
        _columnsLists.put("sortIndex", new androidx.room.util.TableInfo.Column("sortIndex", "REAL", true, 0, null, 1));
        _columnsLists.put("addedBy", new androidx.room.util.TableInfo.Column("addedBy", "TEXT", false, 0, null, 1));
        _columnsLists.put("userRole", new androidx.room.util.TableInfo.Column("userRole", "TEXT", true, 0, null, 1));
        _columnsLists.put("createdAt", new androidx.room.util.TableInfo.Column("createdAt", "INTEGER", true, 0, null, 1));
        _columnsLists.put("updatedAt", new androidx.room.util.TableInfo.Column("updatedAt", "INTEGER", true, 0, null, 1));
        _columnsLists.put("deletedAt", new androidx.room.util.TableInfo.Column("deletedAt", "INTEGER", false, 0, null, 1));
        _columnsLists.put("acceptedAt", new androidx.room.util.TableInfo.Column("acceptedAt", "INTEGER", false, 0, null, 1));
        _columnsLists.put("locallyModifiedAt", new androidx.room.util.TableInfo.Column("locallyModifiedAt", "INTEGER", false, 0, null, 1));
        _columnsLists.put("syncToken", new androidx.room.util.TableInfo.Column("syncToken", "TEXT", false, 0, null, 1));
        final HashSet<androidx.room.util.TableInfo.ForeignKey> _foreignKeysLists = new HashSet<androidx.room.util.TableInfo.ForeignKey>(0);
        // Both sets are empty because the CREATE statement declares no foreign keys or indexes.
        // Any index added on disk but not listed here makes the comparison fail.
        final HashSet<androidx.room.util.TableInfo.Index> _indicesLists = new HashSet<androidx.room.util.TableInfo.Index>(0);
        final androidx.room.util.TableInfo _infoLists = new androidx.room.util.TableInfo("lists", _columnsLists, _foreignKeysLists, _indicesLists);
        // Reads the live table shape from SQLite's table metadata so that it can be compared with
        // the expected shape built above.
        final androidx.room.util.TableInfo _existingLists = androidx.room.util.TableInfo.read(_db, "lists");
        // The comparison covers columns, foreign keys and indexes. A difference in nullability,
        // type or key position alone is enough to fail validation.
        if (! _infoLists.equals(_existingLists)) {
          return new androidx.room.RoomOpenHelper.ValidationResult(false, "lists(com.pelnerix.footpath.database.DatabaseList).\n"
                  + " Expected:\n" + _infoLists + "\n"
                  + " Found:\n" + _existingLists);
        }
        final HashMap<String, androidx.room.util.TableInfo.Column> _columnsListRoutes = new HashMap<String, androidx.room.util.TableInfo.Column>(10);
        // The key positions 1 and 2 on listId and routeId match the order in PRIMARY KEY(`listId`,
        // `routeId`). Swapping them would fail validation against a table created by
        // createAllTables.
        _columnsListRoutes.put("listId", new androidx.room.util.TableInfo.Column("listId", "TEXT", true, 1, null, 1));
        _columnsListRoutes.put("routeId", new androidx.room.util.TableInfo.Column("routeId", "TEXT", true, 2, null, 1));
        _columnsListRoutes.put("colorId", new androidx.room.util.TableInfo.Column("colorId", "TEXT", false, 0, null, 1));
        _columnsListRoutes.put("sortIndex", new androidx.room.util.TableInfo.Column("sortIndex", "REAL", true, 0, null, 1));
        _columnsListRoutes.put("isHidden", new androidx.room.util.TableInfo.Column("isHidden", "INTEGER", true, 0, null, 1));
        _columnsListRoutes.put("addedBy", new androidx.room.util.TableInfo.Column("addedBy", "TEXT", false, 0, null, 1));
        _columnsListRoutes.put("createdAt", new androidx.room.util.TableInfo.Column("createdAt", "INTEGER", true, 0, null, 1));
        _columnsListRoutes.put("updatedAt", new androidx.room.util.TableInfo.Column("updatedAt", "INTEGER", true, 0, null, 1));
        _columnsListRoutes.put("deletedAt", new androidx.room.util.TableInfo.Column("deletedAt", "INTEGER", false, 0, null, 1));
        _columnsListRoutes.put("acceptedAt", new androidx.room.util.TableInfo.Column("acceptedAt", "INTEGER", false, 0, null, 1));
        final HashSet<androidx.room.util.TableInfo.ForeignKey> _foreignKeysListRoutes = new HashSet<androidx.room.util.TableInfo.ForeignKey>(0);
        final HashSet<androidx.room.util.TableInfo.Index> _indicesListRoutes = new HashSet<androidx.room.util.TableInfo.Index>(0);
        final androidx.room.util.TableInfo _infoListRoutes = new androidx.room.util.TableInfo("list_routes", _columnsListRoutes, _foreignKeysListRoutes, _indicesListRoutes);
        final androidx.room.util.TableInfo _existingListRoutes = androidx.room.util.TableInfo.read(_db, "list_routes");
        if (! _infoListRoutes.equals(_existingListRoutes)) {
          return new androidx.room.RoomOpenHelper.ValidationResult(false, "list_routes(com.pelnerix.footpath.database.DatabaseListRoute).\n"
                  + " Expected:\n" + _infoListRoutes + "\n"
                  + " Found:\n" + _existingListRoutes);
        }
        final HashMap<String, androidx.room.util.TableInfo.Column> _columnsListColors = new HashMap<String, androidx.room.util.TableInfo.Column>(9);
        _columnsListColors.put("id", new androidx.room.util.TableInfo.Column("id", "TEXT", true, 1, null, 1));
        _columnsListColors.put("listId", new androidx.room.util.TableInfo.Column("listId", "TEXT", true, 0, null, 1));
        _columnsListColors.put("color", new androidx.room.util.TableInfo.Column("color", "TEXT", true, 0, null, 1));
        _columnsListColors.put("title", new androidx.room.util.TableInfo.Column("title", "TEXT", false, 0, null, 1));
        _columnsListColors.put("sortIndex", new androidx.room.util.TableInfo.Column("sortIndex", "REAL", true, 0, null, 1));
        _columnsListColors.put("createdAt", new androidx.room.util.TableInfo.Column("createdAt", "INTEGER", true, 0, null, 1));
        _columnsListColors.put("updatedAt", new androidx.room.util.TableInfo.Column("updatedAt", "INTEGER", true, 0, null, 1));
        _columnsListColors.put("deletedAt", new androidx.room.util.TableInfo.Column("deletedAt", "INTEGER", false, 0, null, 1));
        _columnsListColors.put("acceptedAt", new androidx.room.util.TableInfo.Column("acceptedAt", "INTEGER", false, 0, null, 1));
        final HashSet<androidx.room.util.TableInfo.ForeignKey> _foreignKeysListColors = new HashSet<androidx.room.util.TableInfo.ForeignKey>(0);
        final HashSet<androidx.room.util.TableInfo.Index> _indicesListColors = new HashSet<androidx.room.util.TableInfo.Index>(0);
        final androidx.room.util.TableInfo _infoListColors = new androidx.room.util.TableInfo("list_colors", _columnsListColors, _foreignKeysListColors, _indicesListColors);
        final androidx.room.util.TableInfo _existingListColors = androidx.room.util.TableInfo.read(_db, "list_colors");
        if (! _infoListColors.equals(_existingListColors)) {
          return new androidx.room.RoomOpenHelper.ValidationResult(false, "list_colors(com.pelnerix.footpath.database.DatabaseListColor).\n"
                  + " Expected:\n" + _infoListColors + "\n"
                  + " Found:\n" + _existingListColors);
        }
        // The capacity of 27 matches the column count of routes: 15 core columns, 5 place columns
        // and 7 metadata columns.
        final HashMap<String, androidx.room.util.TableInfo.Column> _columnsRoutes = new HashMap<String, androidx.room.util.TableInfo.Column>(27);
        _columnsRoutes.put("id", new androidx.room.util.TableInfo.Column("id", "TEXT", true, 1, null, 1));
        _columnsRoutes.put("title", new androidx.room.util.TableInfo.Column("title", "TEXT", false, 0, null, 1));
        _columnsRoutes.put("latitude", new androidx.room.util.TableInfo.Column("latitude", "REAL", true, 0, null, 1));
        _columnsRoutes.put("longitude", new androidx.room.util.TableInfo.Column("longitude", "REAL", true, 0, null, 1));
        _columnsRoutes.put("polyline", new androidx.room.util.TableInfo.Column("polyline", "TEXT", false, 0, null, 1));
        _columnsRoutes.put("elevationPolyline", new androidx.room.util.TableInfo.Column("elevationPolyline", "TEXT", false, 0, null, 1));
        _columnsRoutes.put("type", new androidx.room.util.TableInfo.Column("type", "TEXT", true, 0, null, 1));
        _columnsRoutes.put("activity", new androidx.room.util.TableInfo.Column("activity", "TEXT", true, 0, null, 1));
        _columnsRoutes.put("notes", new androidx.room.util.TableInfo.Column("notes", "TEXT", false, 0, null, 1));
        _columnsRoutes.put("userId", new androidx.room.util.TableInfo.Column("userId", "TEXT", false, 0, null, 1));
        _columnsRoutes.put("createdAt", new androidx.room.util.TableInfo.Column("createdAt", "INTEGER", true, 0, null, 1));
        _columnsRoutes.put("updatedAt", new androidx.room.util.TableInfo.Column("updatedAt", "INTEGER", true, 0, null, 1));
        _columnsRoutes.put("deletedAt", new androidx.room.util.TableInfo.Column("deletedAt", "INTEGER", false, 0, null, 1));
        _columnsRoutes.put("acceptedAt", new androidx.room.util.TableInfo.Column("acceptedAt", "INTEGER", false, 0, null, 1));
        _columnsRoutes.put("locallyModifiedAt", new androidx.room.util.TableInfo.Column("locallyModifiedAt", "INTEGER", false, 0, null, 1));
        _columnsRoutes.put("placestreet", new androidx.room.util.TableInfo.Column("placestreet", "TEXT", false, 0, null, 1));
        _columnsRoutes.put("placesublocality", new androidx.room.util.TableInfo.Column("placesublocality", "TEXT", false, 0, null, 1));
        _columnsRoutes.put("placelocality", new androidx.room.util.TableInfo.Column("placelocality", "TEXT", false, 0, null, 1));
        _columnsRoutes.put("placeadmin", new androidx.room.util.TableInfo.Column("placeadmin", "TEXT", false, 0, null, 1));
        _columnsRoutes.put("placecountry", new androidx.room.util.TableInfo.Column("placecountry", "TEXT", false, 0, null, 1));
        _columnsRoutes.put("metadatadevice", new androidx.room.util.TableInfo.Column("metadatadevice", "TEXT", false, 0, null, 1));
        _columnsRoutes.put("metadataappId", new androidx.room.util.TableInfo.Column("metadataappId", "TEXT", false, 0, null, 1));
        _columnsRoutes.put("metadataappVersion", new androidx.room.util.TableInfo.Column("metadataappVersion", "TEXT", false, 0, null, 1));
        _columnsRoutes.put("metadataplatform", new androidx.room.util.TableInfo.Column("metadataplatform", "TEXT", false, 0, null, 1));
        _columnsRoutes.put("metadataplatformVersion", new androidx.room.util.TableInfo.Column("metadataplatformVersion", "TEXT", false, 0, null, 1));
        _columnsRoutes.put("metadatatimezone", new androidx.room.util.TableInfo.Column("metadatatimezone", "TEXT", false, 0, null, 1));
        _columnsRoutes.put("metadatalocale", new androidx.room.util.TableInfo.Column("metadatalocale", "TEXT", false, 0, null, 1));
        final HashSet<androidx.room.util.TableInfo.ForeignKey> _foreignKeysRoutes = new HashSet<androidx.room.util.TableInfo.ForeignKey>(0);
        // Both indexes are non-unique, matching the plain CREATE INDEX statements. The index names
        // must match the names in createAllTables exactly.
        final HashSet<androidx.room.util.TableInfo.Index> _indicesRoutes = new HashSet<androidx.room.util.TableInfo.Index>(2);
        _indicesRoutes.add(new androidx.room.util.TableInfo.Index("index_routes_createdAt", false, Arrays.asList("createdAt")));
        _indicesRoutes.add(new androidx.room.util.TableInfo.Index("index_routes_latitude_longitude", false, Arrays.asList("latitude","longitude")));
        final androidx.room.util.TableInfo _infoRoutes = new androidx.room.util.TableInfo("routes", _columnsRoutes, _foreignKeysRoutes, _indicesRoutes);
        final androidx.room.util.TableInfo _existingRoutes = androidx.room.util.TableInfo.read(_db, "routes");
        if (! _infoRoutes.equals(_existingRoutes)) {
          return new androidx.room.RoomOpenHelper.ValidationResult(false, "routes(com.pelnerix.footpath.database.RouteEntity).\n"
                  + " Expected:\n" + _infoRoutes + "\n"
                  + " Found:\n" + _existingRoutes);
        }
        // The FTS table is checked by its column names and its CREATE statement instead of by
        // TableInfo. Column types and NOT NULL flags are therefore checked only as part of that
        // SQL text.
        final HashSet<String> _columnsRoutesFts = new HashSet<String>(7);
        _columnsRoutesFts.add("id");
        _columnsRoutesFts.add("title");
        _columnsRoutesFts.add("placestreet");
        _columnsRoutesFts.add("placesublocality");
        _columnsRoutesFts.add("placelocality");
        _columnsRoutesFts.add("placeadmin");
        _columnsRoutesFts.add("placecountry");
        // This SQL must match the CREATE VIRTUAL TABLE statement in createAllTables, including the
        // content and notindexed options, or an unchanged database fails validation.
        final androidx.room.util.FtsTableInfo _infoRoutesFts = new androidx.room.util.FtsTableInfo("routes_fts", _columnsRoutesFts, "CREATE VIRTUAL TABLE IF NOT EXISTS `routes_fts` USING FTS4(`id` TEXT NOT NULL, `title` TEXT NOT NULL, `placestreet` TEXT, `placesublocality` TEXT, `placelocality` TEXT, `placeadmin` TEXT, `placecountry` TEXT, content=`routes`, notindexed=`id`)");
        final androidx.room.util.FtsTableInfo _existingRoutesFts = androidx.room.util.FtsTableInfo.read(_db, "routes_fts");
        if (! _infoRoutesFts.equals(_existingRoutesFts)) {
          return new androidx.room.RoomOpenHelper.ValidationResult(false, "routes_fts(com.pelnerix.footpath.database.DatabaseRouteFTS).\n"
                  + " Expected:\n" + _infoRoutesFts + "\n"
                  + " Found:\n" + _existingRoutesFts);
        }
        // The capacity of 45 matches the tracks columns: 28 track columns, 5 timestamp and sync
        // columns, 5 place columns and 7 metadata columns.
        final HashMap<String, androidx.room.util.TableInfo.Column> _columnsTracks = new HashMap<String, androidx.room.util.TableInfo.Column>(45);
        _columnsTracks.put("id", new androidx.room.util.TableInfo.Column("id", "TEXT", true, 1, null, 1));
        _columnsTracks.put("title", new androidx.room.util.TableInfo.Column("title", "TEXT", false, 0, null, 1));
        _columnsTracks.put("type", new androidx.room.util.TableInfo.Column("type", "TEXT", true, 0, null, 1));
        _columnsTracks.put("activity", new androidx.room.util.TableInfo.Column("activity", "TEXT", true, 0, null, 1));
        _columnsTracks.put("notes", new androidx.room.util.TableInfo.Column("notes", "TEXT", false, 0, null, 1));
        _columnsTracks.put("routeId", new androidx.room.util.TableInfo.Column("routeId", "TEXT", false, 0, null, 1));
        _columnsTracks.put("startTimestamp", new androidx.room.util.TableInfo.Column("startTimestamp", "INTEGER", false, 0, null, 1));
        _columnsTracks.put("endTimestamp", new androidx.room.util.TableInfo.Column("endTimestamp", "INTEGER", false, 0, null, 1));
        _columnsTracks.put("polylines", new androidx.room.util.TableInfo.Column("polylines", "TEXT", true, 0, null, 1));
        _columnsTracks.put("latitude", new androidx.room.util.TableInfo.Column("latitude", "REAL", false, 0, null, 1));
        _columnsTracks.put("longitude", new androidx.room.util.TableInfo.Column("longitude", "REAL", false, 0, null, 1));
        _columnsTracks.put("distance", new androidx.room.util.TableInfo.Column("distance", "REAL", true, 0, null, 1));
        _columnsTracks.put("duration", new androidx.room.util.TableInfo.Column("duration", "REAL", true, 0, null, 1));
        _columnsTracks.put("movingDuration", new androidx.room.util.TableInfo.Column("movingDuration", "REAL", true, 0, null, 1));
        _columnsTracks.put("topSpeed", new androidx.room.util.TableInfo.Column("topSpeed", "REAL", true, 0, null, 1));
        _columnsTracks.put("medianSpeed", new androidx.room.util.TableInfo.Column("medianSpeed", "REAL", true, 0, null, 1));
        _columnsTracks.put("medianCadence", new androidx.room.util.TableInfo.Column("medianCadence", "REAL", true, 0, null, 1));
        _columnsTracks.put("ascent", new androidx.room.util.TableInfo.Column("ascent", "REAL", true, 0, null, 1));
        _columnsTracks.put("ascentDistance", new androidx.room.util.TableInfo.Column("ascentDistance", "REAL", true, 0, null, 1));
        _columnsTracks.put("ascentDuration", new androidx.room.util.TableInfo.Column("ascentDuration", "REAL", true, 0, null, 1));
        _columnsTracks.put("descent", new androidx.room.util.TableInfo.Column("descent", "REAL", true, 0, null, 1));
        _columnsTracks.put("descentDistance", new androidx.room.util.TableInfo.Column("descentDistance", "REAL", true, 0, null, 1));
        _columnsTracks.put("descentDuration", new androidx.room.util.TableInfo.Column("descentDuration", "REAL", true, 0, null, 1));
        _columnsTracks.put("segments", new androidx.room.util.TableInfo.Column("segments", "TEXT", false, 0, null, 1));
        _columnsTracks.put("processingVersion", new androidx.room.util.TableInfo.Column("processingVersion", "INTEGER", true, 0, null, 1));
        _columnsTracks.put("isUserEntered", new androidx.room.util.TableInfo.Column("isUserEntered", "INTEGER", true, 0, null, 1));
        _columnsTracks.put("rawDataRemoteUrl", new androidx.room.util.TableInfo.Column("rawDataRemoteUrl", "TEXT", false, 0, null, 1));
        _columnsTracks.put("userId", new androidx.room.util.TableInfo.Column("userId", "TEXT", false, 0, null, 1));
        _columnsTracks.put("createdAt", new androidx.room.util.TableInfo.Column("createdAt", "INTEGER", true, 0, null, 1));
        _columnsTracks.put("updatedAt", new androidx.room.util.TableInfo.Column("updatedAt", "INTEGER", true, 0, null, 1));
        _columnsTracks.put("deletedAt", new androidx.room.util.TableInfo.Column("deletedAt", "INTEGER", false, 0, null, 1));
        _columnsTracks.put("acceptedAt", new androidx.room.util.TableInfo.Column("acceptedAt", "INTEGER", false, 0, null, 1));
        _columnsTracks.put("locallyModifiedAt", new androidx.room.util.TableInfo.Column("locallyModifiedAt", "INTEGER", false, 0, null, 1));
        _columnsTracks.put("placestreet", new androidx.room.util.TableInfo.Column("placestreet", "TEXT", false, 0, null, 1));
        _columnsTracks.put("placesublocality", new androidx.room.util.TableInfo.Column("placesublocality", "TEXT", false, 0, null, 1));
        _columnsTracks.put("placelocality", new androidx.room.util.TableInfo.Column("placelocality", "TEXT", false, 0, null, 1));
        _columnsTracks.put("placeadmin", new androidx.room.util.TableInfo.Column("placeadmin", "TEXT", false, 0, null, 1));
        _columnsTracks.put("placecountry", new androidx.room.util.TableInfo.Column("placecountry", "TEXT", false, 0, null, 1));
        _columnsTracks.put("metadatadevice", new androidx.room.util.TableInfo.Column("metadatadevice", "TEXT", false, 0, null, 1));
        _columnsTracks.put("metadataappId", new androidx.room.util.TableInfo.Column("metadataappId", "TEXT", false, 0, null, 1));
        _columnsTracks.put("metadataappVersion", new androidx.room.util.TableInfo.Column("metadataappVersion", "TEXT", false, 0, null, 1));
        _columnsTracks.put("metadataplatform", new androidx.room.util.TableInfo.Column("metadataplatform", "TEXT", false, 0, null, 1));
        _columnsTracks.put("metadataplatformVersion", new androidx.room.util.TableInfo.Column("metadataplatformVersion", "TEXT", false, 0, null, 1));
        _columnsTracks.put("metadatatimezone", new androidx.room.util.TableInfo.Column("metadatatimezone", "TEXT", false, 0, null, 1));
        _columnsTracks.put("metadatalocale", new androidx.room.util.TableInfo.Column("metadatalocale", "TEXT", false, 0, null, 1));
        final HashSet<androidx.room.util.TableInfo.ForeignKey> _foreignKeysTracks = new HashSet<androidx.room.util.TableInfo.ForeignKey>(0);
        // Each index is on one column, matching the two CREATE INDEX statements for tracks.
        final HashSet<androidx.room.util.TableInfo.Index> _indicesTracks = new HashSet<androidx.room.util.TableInfo.Index>(2);
        _indicesTracks.add(new androidx.room.util.TableInfo.Index("index_tracks_startTimestamp", false, Arrays.asList("startTimestamp")));
        _indicesTracks.add(new androidx.room.util.TableInfo.Index("index_tracks_createdAt", false, Arrays.asList("createdAt")));
        final androidx.room.util.TableInfo _infoTracks = new androidx.room.util.TableInfo("tracks", _columnsTracks, _foreignKeysTracks, _indicesTracks);
        final androidx.room.util.TableInfo _existingTracks = androidx.room.util.TableInfo.read(_db, "tracks");
        if (! _infoTracks.equals(_existingTracks)) {
          return new androidx.room.RoomOpenHelper.ValidationResult(false, "tracks(com.pelnerix.footpath.database.DatabaseTrack).\n"
                  + " Expected:\n" + _infoTracks + "\n"
                  + " Found:\n" + _existingTracks);
        }
        final HashMap<String, androidx.room.util.TableInfo.Column> _columnsTemporaryTrackEvents = new HashMap<String, androidx.room.util.TableInfo.Column>(4);
        _columnsTemporaryTrackEvents.put("timestamp", new androidx.room.util.TableInfo.Column("timestamp", "INTEGER", true, 0, null, 1));
        _columnsTemporaryTrackEvents.put("type", new androidx.room.util.TableInfo.Column("type", "TEXT", true, 0, null, 1));
        _columnsTemporaryTrackEvents.put("json", new androidx.room.util.TableInfo.Column("json", "TEXT", true, 0, null, 1));
        // id is declared last in the CREATE statement but is still primary key position 1. The key
        // position comes from the key declaration, not from where the column appears in the
        // statement.
        _columnsTemporaryTrackEvents.put("id", new androidx.room.util.TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        final HashSet<androidx.room.util.TableInfo.ForeignKey> _foreignKeysTemporaryTrackEvents = new HashSet<androidx.room.util.TableInfo.ForeignKey>(0);
        final HashSet<androidx.room.util.TableInfo.Index> _indicesTemporaryTrackEvents = new HashSet<androidx.room.util.TableInfo.Index>(0);
        final androidx.room.util.TableInfo _infoTemporaryTrackEvents = new androidx.room.util.TableInfo("temporary_track_events", _columnsTemporaryTrackEvents, _foreignKeysTemporaryTrackEvents, _indicesTemporaryTrackEvents);
        final androidx.room.util.TableInfo _existingTemporaryTrackEvents = androidx.room.util.TableInfo.read(_db, "temporary_track_events");
        if (! _infoTemporaryTrackEvents.equals(_existingTemporaryTrackEvents)) {
          return new androidx.room.RoomOpenHelper.ValidationResult(false, "temporary_track_events(com.pelnerix.footpath.database.DatabaseTemporaryTrackEvent).\n"
                  + " Expected:\n" + _infoTemporaryTrackEvents + "\n"
                  + " Found:\n" + _existingTemporaryTrackEvents);
        }
        // Reached only when all seven tables match. Room then accepts the database.
        return new androidx.room.RoomOpenHelper.ValidationResult(true, null);
      }
    }, "f0e63ddf86b9131b6481382540b884cc", "20dac4aaba576fd86cb6065a8a0418ea");
    // Builds the settings for the low-level helper from the Room configuration: the context, the
    // file name and the open callback that drives the delegate above.
    final androidx.sqlite.db.SupportSQLiteOpenHelper.Configuration.Builder _sqliteConfigBuilder = androidx.sqlite.db.SupportSQLiteOpenHelper.Configuration.builder(configuration.context);
    _sqliteConfigBuilder.name(configuration.name);
    _sqliteConfigBuilder.callback(_openCallback);
    final androidx.sqlite.db.SupportSQLiteOpenHelper.Configuration _sqliteConfig = _sqliteConfigBuilder.build();
    // The factory supplied in the configuration decides which SQLite helper class is used. This
    // method returns whatever that factory creates.
    final androidx.sqlite.db.SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  /**
   * Deletes every row but keeps the schema, so the database stays usable afterwards without
   * migration or validation.
   */
  @Override
  public void clearAllTables() {
    // Throws when called on the main thread, unless the configuration allows main-thread queries.
    super.assertNotMainThread();
    final androidx.sqlite.db.SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All deletes share one transaction, so a failure part way through leaves every table
      // unchanged instead of leaving some tables emptied.
      super.beginTransaction();
      // Deleting from routes also empties routes_fts through its BEFORE DELETE trigger.
      _db.execSQL("DELETE FROM `lists`");
      // No foreign keys are declared, so the order of these deletes does not matter for
      // constraints.
      _db.execSQL("DELETE FROM `list_routes`");
      _db.execSQL("DELETE FROM `list_colors`");
      _db.execSQL("DELETE FROM `routes`");
      _db.execSQL("DELETE FROM `tracks`");
      _db.execSQL("DELETE FROM `temporary_track_events`");
      super.setTransactionSuccessful();
    } finally {
      // Ends the transaction even when a delete throws. Without setTransactionSuccessful having
      // run, the deletes are rolled back.
      super.endTransaction();
      // A full checkpoint writes the WAL contents back into the main file. The returned cursor is
      // closed at once because only the side effect is needed.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction. When this call is nested in an outer transaction,
      // the file is left uncompacted instead of failing.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  /**
   * Room uses this map to check that every type converter each DAO needs has been supplied.
   */
  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Each of the six DAOs is mapped to an empty list, so none of them requires a supplied type
    // converter.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(RouteDao.class, Collections.<Class<?>>emptyList());
    _typeConvertersMap.put(TrackDao.class, Collections.<Class<?>>emptyList());
    _typeConvertersMap.put(TemporaryTrackEventDao.class, Collections.<Class<?>>emptyList());
    _typeConvertersMap.put(ListDao.class, Collections.<Class<?>>emptyList());
    _typeConvertersMap.put(ListRouteDao.class, Collections.<Class<?>>emptyList());
    _typeConvertersMap.put(ListColorDao.class, Collections.<Class<?>>emptyList());
    return _typeConvertersMap;
  }

  /**
   * The ListDao is cached in listDao. The check is repeated inside the lock so that two threads
   * arriving together still build only one instance.
   */
  @Override
  public ListDao getListDao() {
    // The fast path reads the volatile field without taking the lock, so callers after the first
    // one do not synchronize at all.
    if (listDao != null) {
      return listDao;
    } else {
      // Locks on the database instance. All six getters share this one monitor, so first calls to
      // different getters also wait for each other.
      synchronized(this) {
        if(listDao == null) {
          listDao = new ListDaoImpl(this);
        }
        return listDao;
      }
    }
  }

  /**
   * Returns the ListColorDao cached in listColorDao, creating it once under the lock.
   */
  @Override
  public ListColorDao getListColorDao() {
    // Uses the same check, lock and recheck as getListDao: the first caller that finds the field
    // null builds the DAO, and later callers get that cached object.
    if (listColorDao != null) {
      return listColorDao;
    } else {
      synchronized(this) {
        if(listColorDao == null) {
          listColorDao = new TrackDaoImpl(this);
        }
        return listColorDao;
      }
    }
  }

  /**
   * Returns the RouteDao cached in routeDao, creating it once under the lock.
   */
  @Override
  public RouteDao getRouteDao() {
    // After the first successful call, every later call returns the same RouteDao instance through
    // the unlocked read.
    if (routeDao != null) {
      return routeDao;
    } else {
      synchronized(this) {
        // The field is assigned only once, inside the lock. A second thread that waited on the
        // lock finds it already set and skips construction.
        if(routeDao == null) {
          routeDao = new RouteDaoImpl(this);
        }
        return routeDao;
      }
    }
  }

  /**
   * Returns the ListRouteDao cached in listRouteDao, creating it once under the lock.
   */
  @Override
  public ListRouteDao getListRouteDao() {
    // Follows the same cached, single-construction pattern as the other getters, keyed on
    // listRouteDao.
    if (listRouteDao != null) {
      return listRouteDao;
    } else {
      synchronized(this) {
        if(listRouteDao == null) {
          listRouteDao = new ListRouteDaoImpl(this);
        }
        return listRouteDao;
      }
    }
  }

  /**
   * Returns the TrackDao cached in trackDao, creating it once under the lock.
   */
  @Override
  public TrackDao getTrackDao() {
    // The first call builds the TrackDao with this database as its owner, and later calls reuse
    // it.
    if (trackDao != null) {
      return trackDao;
    } else {
      synchronized(this) {
        if(trackDao == null) {
          trackDao = new TrackDao_Impl(this);
        }
        return trackDao;
      }
    }
  }

  /**
   * Returns the TemporaryTrackEventDao cached in temporaryTrackEventDao, creating it once under the lock.
   */
  @Override
  public TemporaryTrackEventDao getTemporaryTrackDao() {
    // The first call builds the temporary-track-event DAO. Later calls return it without locking,
    // because the field is volatile and written only under the lock.
    if (temporaryTrackEventDao != null) {
      return temporaryTrackEventDao;
    } else {
      synchronized(this) {
        if(temporaryTrackEventDao == null) {
          temporaryTrackEventDao = new TemporaryTrackEventDaoImpl(this);
        }
        return temporaryTrackEventDao;
      }
    }
  }
}
