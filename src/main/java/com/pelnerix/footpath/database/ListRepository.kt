/*
 * Keeps the local Room tables for lists, list-route links, routes and list colors in step with the
 * app's List model. It applies sync results, saves, soft- and hard-deletes lists, and reads lists
 * back with route counts or with their routes and colors attached. Every DAO call runs on
 * Dispatchers.IO, and batch writes are wrapped in a Room transaction taken from AppDatabaseHolder.
 * The holder must be initialized before a repository is built. A single shared repository is kept
 * in the companion and swapped through setInstance.
 */
package com.pelnerix.footpath.database

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.room.withTransaction
import com.pelnerix.footpath.api.toDatabaseList
import com.pelnerix.footpath.api.toDatabaseListColor
import com.pelnerix.footpath.api.toDatabaseListRoute
import com.pelnerix.footpath.api.toDatabaseRoute
import com.pelnerix.footpath.models.List
import com.pelnerix.footpath.models.ListRoute
import com.pelnerix.footpath.models.Route
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Repository for lists, their routes and their colors.
 */
class ListRepository(context: Context) {
	// Static
	
	companion object {
		/**
		 * Plain mutable static storage: getInstance returns null until setInstance has stored a
		 * repository, and passing null clears it.
		 */
		@JvmField
		var instance: ListRepository? = null
		
		fun getInstance(): ListRepository? {
			return instance
		}
		
		fun setInstance(repository: ListRepository?) {
			instance = repository
		}
	}
	
	// Instance
	
	private val listDao: ListDao
	private val routeDao: RouteDao
	private val listRouteDao: ListRouteDao
	private val colorDao: ListColorDao
	
	/**
	 * Init blocks run in declaration order; the first one that finds no AppDatabaseHolder throws
	 * IllegalStateException, so construction fails before any DAO is usable.
	 */
	init {
		val dbInstance = AppDatabaseHolder.getInstance() ?: throw IllegalStateException("DatabaseManager must be initialized")
		listDao = dbInstance.database.listDao
	}
	
	init {
		val dbInstance = AppDatabaseHolder.getInstance() ?: throw IllegalStateException("DatabaseManager must be initialized")
		routeDao = dbInstance.database.routeDao
	}
	
	init {
		val dbInstance = AppDatabaseHolder.getInstance() ?: throw IllegalStateException("DatabaseManager must be initialized")
		listRouteDao = dbInstance.database.listRouteDao
	}
	
	init {
		val dbInstance = AppDatabaseHolder.getInstance() ?: throw IllegalStateException("DatabaseManager must be initialized")
		colorDao = dbInstance.database.listColorDao
	}
	
	/**
	 * Returns (updateCount, insertCount) in that order. Lists with deletedAt set take the delete
	 * path with their routes and colors; all others count as updates.
	 */
	suspend fun bulkProcessListSyncResults(lists: kotlin.collections.List<List>): Pair<Int, Int> {
		var updateCount = 0
		var insertCount = 0
		
		withContext(Dispatchers.IO) {
			val dbInstance = AppDatabaseHolder.getInstance() ?: throw IllegalStateException("DatabaseManager must be initialized")
			// One transaction covers the whole batch, so an exception from any DAO call rolls back
			// every list written earlier in the same call.
			dbInstance.database.withTransaction {
				for (list in lists) {
					if (list.deletedAt != null) {
						listDao.delete(list.toDatabaseList())
						
						for (route in list.routes) {
							listRouteDao.delete(route.toDatabaseListRoute())
						}
						
						for (color in list.colors) {
							colorDao.delete(color.toDatabaseListColor())
						}
						
						insertCount += 1
					} else {
						// Carry over the sync token of the stored list
						val dbList = listDao.getById(list.uuid)
						// The incoming token is replaced, not merged: if the stored row has token
						// "a", the model gets "a"; if no row exists, the model's token becomes
						// null before it is written.
						list.syncToken = dbList?.syncToken
						listDao.insertAll(arrayOf(list.toDatabaseList()))

						updateCount += 1

						// Only colors are reconciled here; a color with deletedAt set is removed
						// and any other is inserted.
						for (color in list.colors) {
							if (color.deletedAt != null) {
								colorDao.delete(color.toDatabaseListColor())
							} else {
								colorDao.insertAll(arrayOf(color.toDatabaseListColor()))
							}
						}
					}
				}
			}
		}
		
		return Pair<Int, Int>(updateCount, insertCount)
	}
	
	fun getListCountLiveData(): LiveData<Int> = listDao.getCount()
	
	suspend fun deleteAll() {
		withContext(Dispatchers.IO) {
			listDao.deleteAll()
			listRouteDao.deleteAll()
			colorDao.deleteAll()
		}
	}
	
	/**
	 * Same mapping as listsByUser except for the DAO query; each row's count is copied into
	 * cachedCount on the model.
	 */
	suspend fun listsByOthers(): kotlin.collections.List<List> {
		return withContext(Dispatchers.IO) {
			val listDatabaseListsWithCounts = listDao.getAllWithCountSorted()
			var models = mutableListOf<List>()
			
			for (otherList in listDatabaseListsWithCounts) {
				val list = otherList.list.toModel()
				list.cachedCount = otherList.count
				models.add(list)
			}
			
			models
		}
	}
	
	suspend fun listsByUser(): kotlin.collections.List<List> {
		return withContext(Dispatchers.IO) {
			val listDatabaseListsWithCounts = listDao.getAllWithCount()
			var models = mutableListOf<List>()
			
			for (otherList in listDatabaseListsWithCounts) {
				val list = otherList.list.toModel()
				list.cachedCount = otherList.count
				models.add(list)
			}
			
			models
		}
	}
	
	/**
	 * True exactly when getById finds a stored row for the id.
	 */
	suspend fun hasList(id: String): Boolean {
		return withContext(Dispatchers.IO) {
			val otherList = listDao.getById(id)
			return@withContext otherList != null
		}
	}
	
	/**
	 * The row is removed outright rather than marked, unlike softDeleteList.
	 */
	suspend fun permanentlyDeleteList(list: List) {
		// Built-in lists are left untouched: no write happens and deletedAt keeps its value.
		if (list.isBuiltIn) {
			return
		}

		withContext(Dispatchers.IO) {
			listDao.delete(list.toDatabaseList())
		}

		// Cleared on the model only after the write, so the stored row keeps the deletedAt it was
		// written with.
		list.deletedAt = null
	}
	
	suspend fun resetSyncTokens() {
		withContext(Dispatchers.IO) {
			listDao.deleteAllLists()
		}
	}
	
	/**
	 * Built-in lists are skipped. updatedAt is set on the caller's object before the write, so the
	 * caller sees the new timestamp even if the insert fails.
	 */
	suspend fun saveList(list: List) {
		if (list.isBuiltIn) {
			return
		}

		list.updatedAt = Date()
		
		withContext(Dispatchers.IO) {
			listDao.insertAll(arrayOf(list.toDatabaseList()))
		}
	}
	
	/**
	 * There is no isBuiltIn check here. For each route, the route row and a link row keyed by list
	 * uuid and routeId are written in the same transaction as the list row, so a failure leaves
	 * none of them.
	 */
	suspend fun saveRoutesToList(list: List, routes: MutableList<Route>) {
		withContext(Dispatchers.IO) {
			val dbInstance = AppDatabaseHolder.getInstance() ?: throw IllegalStateException("DatabaseManager must be initialized")
			dbInstance.database.withTransaction {
				listDao.insertAll(arrayOf(list.toDatabaseList()))

				for (route in routes) {
					val listRoute = ListRoute()
					listRoute.listId = list.uuid
					listRoute.routeId = route.routeId
					listRoute.route = route

					routeDao.insertRoutes(arrayOf(route.toDatabaseRoute()))
					listRouteDao.insertAll(arrayOf(listRoute.toDatabaseListRoute()))
				}
			}
		}
	}
	
	/**
	 * The list stays stored with deletedAt set; all three timestamps are set on the caller's
	 * object before the single insert.
	 */
	suspend fun softDeleteList(list: List) {
		if (list.isBuiltIn) {
			return
		}

		// Soft-delete
		list.deletedAt = Date()

		list.updatedAt = Date()
		list.locallyModifiedAt = Date()
		
		withContext(Dispatchers.IO) {
			listDao.insertAll(arrayOf(list.toDatabaseList()))
		}
	}

	fun getUnsyncedCountLiveData(): LiveData<Int> = listDao.getUnsyncedCount()
	suspend fun unsyncedLists(): kotlin.collections.List<List> {
		return withContext(Dispatchers.IO) {
			// Each result carries the list row with its link rows and color rows; these are
			// converted back into ListRoute and ListColor models on the list.
			val listDatabaseListWithListRoutesAndColors = listDao.getUnsyncedWithListRoutesAndColors()
			var models = mutableListOf<List>()

			for (listLists in listDatabaseListWithListRoutesAndColors) {
				val list = listLists.list.toModel()

				// Intersect of ListRoutes to Route
				val routes = mutableListOf<ListRoute>()

				for (route in listLists.routes) {
					routes.add(route.toListRoute())
				}

				list.routes = routes

				// Color intersect to colors
				val colors = mutableListOf<com.pelnerix.footpath.models.ListColor>()

				for (color in listLists.colors) {
					colors.add(color.toListColor())
				}

				list.colors = colors
				// cachedCount comes from the number of link rows loaded, so a list with three
				// links gets 3.
				list.cachedCount = listLists.routes.size

				models.add(list)
			}

			models
		}
	}
}
