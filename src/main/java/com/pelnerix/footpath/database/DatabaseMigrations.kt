/*
 * Carries the schema from version 1 to 4 through three manual Room migrations, one Migration
 * subclass per step, with a ready instance of each held in a property for the database builder. A
 * database at version 1 needs all three steps in turn. The first adds full-text search over
 * routes, the second creates the tracks table with its indexes, and the third creates the
 * temporary track event table.
 */
package com.pelnerix.footpath.database

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Manual Room database migrations.
 */
object DatabaseMigrations {
    class FtsMigration1To2 : Migration(1, 2) {
        override fun migrate(database: SupportSQLiteDatabase) {
            // Builds an FTS4 external-content index whose content table is routes, so it holds
            // only index data and reads the text back from routes; id is stored but not indexed,
            // so a MATCH never hits it.
            database.execSQL("CREATE VIRTUAL TABLE IF NOT EXISTS `routes_fts` USING FTS4(`id` TEXT NOT NULL, `title` TEXT NOT NULL, `placestreet` TEXT, `placesublocality` TEXT, `placelocality` TEXT, `placeadmin` TEXT, `placecountry` TEXT, content=`routes`, notindexed=`id`)")
            // The BEFORE triggers drop a row's index entry, keyed by a docid equal to the routes
            // rowid, while the old values can still be read. The AFTER triggers then insert the
            // new values, so an update replaces the entry instead of leaving stale terms.
            database.execSQL("CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_routes_fts_BEFORE_UPDATE BEFORE UPDATE ON `routes` BEGIN DELETE FROM `routes_fts` WHERE `docid`=OLD.`rowid`; END")
            database.execSQL("CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_routes_fts_BEFORE_DELETE BEFORE DELETE ON `routes` BEGIN DELETE FROM `routes_fts` WHERE `docid`=OLD.`rowid`; END")
            database.execSQL("CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_routes_fts_AFTER_UPDATE AFTER UPDATE ON `routes` BEGIN INSERT INTO `routes_fts`(`docid`, `id`, `title`, `placestreet`, `placesublocality`, `placelocality`, `placeadmin`, `placecountry`) VALUES (NEW.`rowid`, NEW.`id`, NEW.`title`, NEW.`placestreet`, NEW.`placesublocality`, NEW.`placelocality`, NEW.`placeadmin`, NEW.`placecountry`); END")
            database.execSQL("CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_routes_fts_AFTER_INSERT AFTER INSERT ON `routes` BEGIN INSERT INTO `routes_fts`(`docid`, `id`, `title`, `placestreet`, `placesublocality`, `placelocality`, `placeadmin`, `placecountry`) VALUES (NEW.`rowid`, NEW.`id`, NEW.`title`, NEW.`placestreet`, NEW.`placesublocality`, NEW.`placelocality`, NEW.`placeadmin`, NEW.`placecountry`); END")
            // Indexes the routes stored before this migration.
            database.execSQL("INSERT INTO `routes_fts`(`routes_fts`) VALUES('rebuild')")
        }
    }

    class TracksMigration2To3 : Migration(2, 3) {
        override fun migrate(database: SupportSQLiteDatabase) {
            // The column list and types must agree with what Room generates for the entity mapped
            // to tracks, because Room checks the table against that schema after migrating.
            database.execSQL("""
            CREATE TABLE IF NOT EXISTS `tracks` (`id` TEXT NOT NULL, `title` TEXT, `type` TEXT NOT NULL, `activity` TEXT NOT NULL, `notes` TEXT, `routeId` TEXT, `startTimestamp` INTEGER, `endTimestamp` INTEGER, `polylines` TEXT NOT NULL, `latitude` REAL, `longitude` REAL, `distance` REAL NOT NULL, `duration` REAL NOT NULL, `movingDuration` REAL NOT NULL, `topSpeed` REAL NOT NULL, `medianSpeed` REAL NOT NULL, `medianCadence` REAL NOT NULL, `ascent` REAL NOT NULL, `ascentDistance` REAL NOT NULL, `ascentDuration` REAL NOT NULL, `descent` REAL NOT NULL, `descentDistance` REAL NOT NULL, `descentDuration` REAL NOT NULL, `segments` TEXT, `processingVersion` INTEGER NOT NULL, `isUserEntered` INTEGER NOT NULL, `rawDataRemoteUrl` TEXT, `userId` TEXT, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, `deletedAt` INTEGER, `acceptedAt` INTEGER, `locallyModifiedAt` INTEGER, `placestreet` TEXT, `placesublocality` TEXT, `placelocality` TEXT, `placeadmin` TEXT, `placecountry` TEXT, `metadatadevice` TEXT, `metadataappId` TEXT, `metadataappVersion` TEXT, `metadataplatform` TEXT, `metadataplatformVersion` TEXT, `metadatatimezone` TEXT, `metadatalocale` TEXT, PRIMARY KEY(`id`))
        """)
            database.execSQL("CREATE INDEX IF NOT EXISTS `index_tracks_startTimestamp` ON `tracks` (`startTimestamp`)")
            database.execSQL("CREATE INDEX IF NOT EXISTS `index_tracks_createdAt` ON `tracks` (`createdAt`)")
        }
    }

    class TemporaryTrackEventsMigration3To4 : Migration(3, 4) {
        override fun migrate(database: SupportSQLiteDatabase) {
            // AUTOINCREMENT keeps SQLite from reusing the id of a deleted row, and it matches the
            // autoGenerate key on DatabaseTemporaryTrackEvent, where an id of 0 means not yet
            // assigned.
            database.execSQL("""
            CREATE TABLE IF NOT EXISTS `temporary_track_events` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `timestamp` INTEGER NOT NULL, `type` TEXT NOT NULL, `json` TEXT NOT NULL)
        """)
        }
    }

    val migration1To2 = FtsMigration1To2()
    val migration2To3 = TracksMigration2To3()
    val migration3To4 = TemporaryTrackEventsMigration3To4()
}
