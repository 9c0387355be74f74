package com.pelnerix.footpath.api

import com.pelnerix.footpath.api.responses.AnonymousRegistrationResponse
import com.pelnerix.footpath.api.responses.ErrorResponse
import com.pelnerix.footpath.api.responses.ListRouteSyncResponse
import com.pelnerix.footpath.api.responses.ListSyncResponse
import com.pelnerix.footpath.api.responses.LoginResponse
import com.pelnerix.footpath.api.responses.MeResponse
import com.pelnerix.footpath.api.responses.ProductResponse
import com.pelnerix.footpath.api.responses.Receipt
import com.pelnerix.footpath.api.responses.ReceiptPayload
import com.pelnerix.footpath.api.responses.RouteSyncResponse
import com.pelnerix.footpath.api.responses.TrackSyncResponse
import com.pelnerix.footpath.api.responses.VerifyResponse
import com.pelnerix.footpath.auth.AuthManager
import com.pelnerix.footpath.models.List
import com.pelnerix.footpath.models.Route
import com.pelnerix.footpath.models.Track
import com.squareup.moshi.Moshi
import com.squareup.moshi.adapters.Rfc3339DateJsonAdapter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONObject
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import timber.log.Timber
import java.io.File
import java.util.Date
import java.util.Locale

/**
 * Provides methods for interacting with the Footpath API.
 */
class FootpathApiRepository {
  private val api: FootpathApi

  /**
   * Interceptors run in the order they are added, so logging comes last and sees the
   * Authorization, JSON, user-agent and locale headers added before it.
   */
  init {
    val logging =
      HttpLoggingInterceptor(TimberLogger()).apply {
        // HEADERS prints request and response lines and headers, but no bodies, for every call.
        level = HttpLoggingInterceptor.Level.HEADERS
        // At HEADERS level the JWT would otherwise be written to the log, so only this header's value
        // is masked.
        redactHeader("Authorization")
      }

    // Every request from this repository resolves hosts through FallbackDns instead of the system
    // resolver.
    val client =
      OkHttpClient.Builder()
        .dns(FallbackDns())
        .addInterceptor(AuthInterceptor())
        .addInterceptor(JsonHeaderInterceptor())
        .addInterceptor(UserAgentInterceptor())
        .addInterceptor(LocaleInterceptor())
        .addInterceptor(logging)
        .build()

    // Date fields are read and written as RFC 3339 strings; nullSafe lets a JSON null become a
    // null Date instead of throwing.
    val moshi =
      Moshi.Builder()
        .add(
          Date::class.java,
          Rfc3339DateJsonAdapter().nullSafe()
        )
        .build()

    val retrofit =
      Retrofit.Builder()
        .client(client)
        .baseUrl(baseUrl("https://api.trailservice.example"))
        .addConverterFactory(MoshiConverterFactory.create(moshi))
        .build()

    // Builds the implementation of FootpathApi, which owns this client and converter, once for the
    // repository's lifetime.
    api = retrofit.create(FootpathApi::class.java)
  }

  /**
   * Links a user account to the current user.
   *
   * @param email The email for the user.
   * @param password The password for the user.
   */
  suspend fun link(
    email: String,
    password: String
  ): ApiResult<okhttp3.ResponseBody, ErrorResponse> {
    val json =
      JSONObject().apply {
        put("email", email)
        put("password", password)
      }
    // The network call and the mapping of its result both run on the IO dispatcher, so callers may
    // invoke this from the main thread.
    return withContext(Dispatchers.IO) {
      try {
        // Any exception, whether network, parsing or from an interceptor, becomes a Failure with
        // code 1. A null message becomes "Unknown error", so the error text is never null.
        api.link(json.toRequestBody()).toApiResult()
      } catch (e: Throwable) {
        Failure(ErrorResponse(code = 1, error = e.localizedMessage ?: "Unknown error"))
      }
    }
  }

  /**
   * Logs in a user.
   *
   * @param email The email for the user.
   * @param password The password for the user.
   */
  suspend fun login(
    email: String,
    password: String
  ): ApiResult<LoginResponse, ErrorResponse> {
    val json =
      JSONObject().apply {
        put("email", email)
        put("password", password)
      }
    return withContext(Dispatchers.IO) {
      try {
        api.authenticate(json.toRequestBody()).toApiResult()
      } catch (e: Throwable) {
        Failure(ErrorResponse(code = 1, error = e.localizedMessage ?: "Unknown error"))
      }
    }
  }

  /**
   * Registers a new user.
   *
   * @param firstName The first name for the user.
   * @param lastName The last name for the user.
   * @param email The email for the user.
   * @param password The password for the user.
   * @param promoCode The promo code that was provided.
   */
  suspend fun register(
    firstName: String,
    lastName: String,
    email: String,
    password: String,
    promoCode: String?
  ): ApiResult<okhttp3.ResponseBody, ErrorResponse> {
    val json =
      JSONObject().apply {
        put("email", email)
        put("password", password)
        put("firstName", firstName)
        put("lastName", lastName)
        put("promoCode", promoCode)
      }
    return withContext(Dispatchers.IO) {
      try {
        api.registerUser(json.toRequestBody()).toApiResult()
      } catch (e: Throwable) {
        Failure(ErrorResponse(code = 1, error = e.localizedMessage ?: "Unknown error"))
      }
    }
  }

  /**
   * Registers a new anonymous user.
   */
  suspend fun registerAnonymous(): ApiResult<AnonymousRegistrationResponse, ErrorResponse> {
    val json =
      JSONObject().apply {
        // The body carries only the anonymous flag, with no credentials.
        put("anonymous", true)
      }
    return withContext(Dispatchers.IO) {
      try {
        api.registerAnonymous(json.toRequestBody()).toApiResult()
      } catch (e: Throwable) {
        Failure(ErrorResponse(code = 1, error = e.localizedMessage ?: "Unknown error"))
      }
    }
  }

  /**
   * Resets the password for a user.
   *
   * @param email The email of the user that wants their password reset.
   */
  suspend fun resetPassword(email: String?): ApiResult<okhttp3.ResponseBody, ErrorResponse> {
    val json =
      JSONObject().apply {
        put("email", email)
      }
    return withContext(Dispatchers.IO) {
      try {
        api.resetPassword(json.toRequestBody()).toApiResult()
      } catch (e: Throwable) {
        Failure(ErrorResponse(code = 1, error = e.localizedMessage ?: "Unknown error"))
      }
    }
  }

  /**
   * Uploads a new list.
   *
   * @param list The list to upload.
   */
  suspend fun uploadList(list: List): ApiResult<List, ErrorResponse> =
    withContext(Dispatchers.IO) {
      try {
        api.createList(list).toApiResult()
      } catch (e: Throwable) {
        Failure(ErrorResponse(code = 1, error = e.localizedMessage ?: "Unknown error"))
      }
    }

  /**
   * Uploads a new route.
   *
   * @param route The route to upload.
   */
  suspend fun uploadRoute(route: Route): ApiResult<Route, ErrorResponse> =
    withContext(Dispatchers.IO) {
      try {
        api.createRoute(route).toApiResult()
      } catch (e: Throwable) {
        Failure(ErrorResponse(code = 1, error = e.localizedMessage ?: "Unknown error"))
      }
    }

  /**
   * Uploads a new track.
   *
   * @param track The track to upload.
   * @param rawFile The file with the raw track data.
   */
  suspend fun uploadTrack(
    track: Track,
    rawFile: File
  ): ApiResult<Track, ErrorResponse> {
    // Both parts are built on the caller's thread. The track metadata is serialized here, but the
    // file body is read only when the request is written, so rawFile must still exist when the
    // call runs.
    val trackMetadata =
      MultipartBody.Part.createFormData(
        "metadata",
        "metadata.json",
        Track.jsonAdapter.toJson(track).toRequestBody("application/json".toMediaType())
      )
    // The part names "metadata" and "raw" and their file names are the form keys the request
    // sends; renaming them changes the request.
    val rawFileData =
      MultipartBody.Part.createFormData(
        "raw",
        "raw.proto",
        rawFile.asRequestBody(
          "application/octet-stream".toMediaType()
        )
      )
    return withContext(Dispatchers.IO) {
      try {
        api.createTrack(trackMetadata, rawFileData).toApiResult()
      } catch (e: Throwable) {
        Failure(ErrorResponse(code = 1, error = e.localizedMessage ?: "Unknown error"))
      }
    }
  }

  /**
   * Follows a user's list.
   *
   * @param id The ID of the list to follow.
   */
  suspend fun followList(id: String): ApiResult<okhttp3.ResponseBody, ErrorResponse> =
    withContext(Dispatchers.IO) {
      try {
        api.followList(id).toApiResult()
      } catch (e: Throwable) {
        Failure(ErrorResponse(code = 1, error = e.localizedMessage ?: "Unknown error"))
      }
    }

  /**
   * Gets the user.
   */
  suspend fun getMe(): ApiResult<MeResponse, ErrorResponse> =
    withContext(Dispatchers.IO) {
      try {
        api.getMe().toApiResult()
      } catch (e: Throwable) {
        Failure(ErrorResponse(code = 1, error = e.localizedMessage ?: "Unknown error"))
      }
    }

  /**
   * Gets a list.
   *
   * @param id The ID of the list that should be retrieved.
   */
  suspend fun getList(id: String): ApiResult<List, ErrorResponse> =
    withContext(Dispatchers.IO) {
      try {
        api.getList(id).toApiResult()
      } catch (e: Throwable) {
        Failure(ErrorResponse(code = 1, error = e.localizedMessage ?: "Unknown error"))
      }
    }

  /**
   * Gets all the product listings.
   */
  suspend fun getProducts(): ApiResult<ProductResponse, ErrorResponse> {
    // Only the language code is sent, for example "en" for a device set to en-US, and it is read
    // fresh on each call.
    val language = Locale.getDefault().language
    return withContext(Dispatchers.IO) {
      try {
        api.getProductListings(language).toApiResult()
      } catch (e: Throwable) {
        Failure(ErrorResponse(code = 1, error = e.localizedMessage ?: "Unknown error"))
      }
    }
  }

  /**
   * Gets the release notes between two versions.
   *
   * @param fromVersion The version to get release notes from.
   * @param toVersion The version to get release notes to.
   */
  suspend fun getReleaseNotes(
    fromVersion: String,
    toVersion: String
  ): ApiResult<okhttp3.ResponseBody, ErrorResponse> =
    withContext(Dispatchers.IO) {
      try {
        // The platform is fixed to "android"; only the version range varies.
        api.getReleaseNotes("android", toVersion, fromVersion).toApiResult()
      } catch (e: Throwable) {
        Failure(ErrorResponse(code = 1, error = e.localizedMessage ?: "Unknown error"))
      }
    }

  /**
   * Gets a route.
   *
   * @param id The ID of the route that should be retrieved.
   */
  suspend fun getRoute(id: String): ApiResult<Route, ErrorResponse> =
    withContext(Dispatchers.IO) {
      try {
        api.getRoute(id).toApiResult()
      } catch (e: Throwable) {
        Failure(ErrorResponse(code = 1, error = e.localizedMessage ?: "Unknown error"))
      }
    }

  /**
   * Gets a track.
   *
   * @param id The ID of the track that should be retrieved.
   */
  suspend fun getTrack(id: String): ApiResult<Track, ErrorResponse> =
    withContext(Dispatchers.IO) {
      try {
        api.getTrack(id).toApiResult()
      } catch (e: Throwable) {
        Failure(ErrorResponse(code = 1, error = e.localizedMessage ?: "Unknown error"))
      }
    }

  /**
   * Gets the new lists since a sync token.
   *
   * @param userId The user that the lists belong to.
   * @param syncToken The sync token.
   */
  suspend fun syncLists(
    userId: String?,
    syncToken: String?
  ): ApiResult<ListSyncResponse, ErrorResponse> =
    withContext(Dispatchers.IO) {
      try {
        api.getListSyncs(userId, syncToken).toApiResult()
      } catch (e: Throwable) {
        Failure(ErrorResponse(code = 1, error = e.localizedMessage ?: "Unknown error"))
      }
    }

  /**
   * Gets the list routes that are new since a sync token.
   *
   * @param listId The list that the list routes belong to.
   * @param syncToken The sync token to use.
   * @param pageToken The page token to use when retrieving paged results.
   */
  suspend fun syncListRoutes(
    listId: String,
    syncToken: String?,
    pageToken: String?
  ): ApiResult<ListRouteSyncResponse, ErrorResponse> =
    withContext(Dispatchers.IO) {
      try {
        api.getListRouteSyncs(listId, syncToken, pageToken).toApiResult()
      } catch (e: Throwable) {
        Failure(ErrorResponse(code = 1, error = e.localizedMessage ?: "Unknown error"))
      }
    }

  /**
   * Gets the new routes since a sync token.
   *
   * @param userId The user that the routes belong to.
   * @param syncToken The sync token.
   */
  suspend fun syncRoutes(
    userId: String?,
    syncToken: String?
  ): ApiResult<RouteSyncResponse, ErrorResponse> =
    withContext(Dispatchers.IO) {
      try {
        api.getRouteSyncs(userId, syncToken).toApiResult()
      } catch (e: Throwable) {
        Failure(ErrorResponse(code = 1, error = e.localizedMessage ?: "Unknown error"))
      }
    }

  /**
   * Gets the new tracks since a sync token.
   *
   * @param userId The user that the tracks belong to.
   * @param syncToken The sync token.
   */
  suspend fun syncTracks(
    userId: String?,
    syncToken: String?
  ): ApiResult<TrackSyncResponse, ErrorResponse> =
    withContext(Dispatchers.IO) {
      try {
        api.getTrackSyncs(userId, syncToken).toApiResult()
      } catch (e: Throwable) {
        Failure(ErrorResponse(code = 1, error = e.localizedMessage ?: "Unknown error"))
      }
    }

  /**
   * Unfollows a list.
   *
   * @param id The ID of the list to unfollow.
   */
  suspend fun unfollowList(id: String): ApiResult<okhttp3.ResponseBody, ErrorResponse> =
    withContext(Dispatchers.IO) {
      try {
        api.unfollowList(id).toApiResult()
      } catch (e: Throwable) {
        Failure(ErrorResponse(code = 1, error = e.localizedMessage ?: "Unknown error"))
      }
    }

  /**
   * Updates an existing list.
   *
   * @param list The list to update.
   */
  suspend fun updateList(list: List): ApiResult<List, ErrorResponse> =
    withContext(Dispatchers.IO) {
      try {
        // The list's uuid is the path identifier, and the full list is sent as the body.
        api.updateList(list.uuid, list).toApiResult()
      } catch (e: Throwable) {
        Failure(ErrorResponse(code = 1, error = e.localizedMessage ?: "Unknown error"))
      }
    }

  /**
   * Updates the current user's profile.
   *
   * @param firstName The new first name for the user.
   * @param lastName The new last name for the user.
   * @param email The new email for the user.
   * @param password The new password for the user.
   * @param promoCode The promo code that was provided.
   */
  suspend fun updateProfile(
    firstName: String?,
    lastName: String?,
    email: String?,
    password: String?,
    promoCode: String?
  ): ApiResult<okhttp3.ResponseBody, ErrorResponse> {
    // Only non-null arguments become keys, so a null argument leaves that key out. A call with
    // every argument null sends an empty object.
    val json =
      JSONObject().apply {
        if (email != null) {
          put("email", email)
        }
        if (password != null) {
          put("password", password)
        }
        if (firstName != null) {
          put("firstName", firstName)
        }
        if (lastName != null) {
          put("lastName", lastName)
        }
        if (promoCode != null) {
          put("promoCode", promoCode)
        }
      }
    return withContext(Dispatchers.IO) {
      try {
        api.updateMe(json.toRequestBody()).toApiResult()
      } catch (e: Throwable) {
        Failure(ErrorResponse(code = 1, error = e.localizedMessage ?: "Unknown error"))
      }
    }
  }

  /**
   * Updates an existing route.
   *
   * @param route The route to update.
   */
  suspend fun updateRoute(route: Route): ApiResult<Route, ErrorResponse> =
    withContext(Dispatchers.IO) {
      try {
        // Routes are addressed by routeId, unlike lists and tracks, which use uuid.
        api.updateRoute(route.routeId, route).toApiResult()
      } catch (e: Throwable) {
        Failure(ErrorResponse(code = 1, error = e.localizedMessage ?: "Unknown error"))
      }
    }

  /**
   * Updates an existing track.
   *
   * @param track The track to update.
   */
  suspend fun updateTrack(track: Track): ApiResult<Track, ErrorResponse> =
    withContext(Dispatchers.IO) {
      try {
        // The track's uuid is the path identifier. Unlike uploadTrack, this sends only the JSON
        // model with no raw file.
        api.updateTrack(track.uuid, track).toApiResult()
      } catch (e: Throwable) {
        Failure(ErrorResponse(code = 1, error = e.localizedMessage ?: "Unknown error"))
      }
    }

  /**
   * Verifies a purchase.
   *
   * @param receipt The purchase receipt to verify.
   */
  suspend fun verifyPurchases(receipt: Receipt): ApiResult<VerifyResponse, ErrorResponse> =
    withContext(Dispatchers.IO) {
      try {
        api.verifyStorePurchase(
          receiptPayload = ReceiptPayload(receiptData = receipt)
        ).toApiResult()
      } catch (e: Throwable) {
        Failure(ErrorResponse(code = 1, error = e.localizedMessage ?: "Unknown error"))
      }
    }

  companion object {
    /**
     * Volatile makes a fully built instance visible to threads that read it without taking the
     * lock.
     */
    @Volatile private var sharedInstance: FootpathApiRepository? = null

    val instance: FootpathApiRepository
      @JvmName("instance") get() = getInstance()

    /**
     * This uses double-checked locking. The first read skips the lock once an instance exists, and
     * the second read inside the lock stops two racing threads from each building a client.
     */
    fun getInstance(): FootpathApiRepository =
      sharedInstance ?: synchronized(this) {
        sharedInstance ?: FootpathApiRepository().also { sharedInstance = it }
      }
  }

  /**
   * This runs on every request. A missing AuthManager fails the request with
   * IllegalStateException, even for calls made before any login.
   */
  private class AuthInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): okhttp3.Response {
      var request = chain.request()

      val authManager =
        AuthManager.getInstance() ?: throw IllegalStateException("AuthManager must be initialized")

      // Without a token the request goes out with no Authorization header, which is the case for
      // login, registration and password reset before sign-in.
      authManager.authToken?.let { authToken ->
        val headers =
          request.headers.newBuilder()
            .add("Authorization", "JWT $authToken")
            .build()
        // Request objects are immutable, so the headers are swapped by building a new request that
        // the chain then proceeds with.
        request = request.newBuilder().headers(headers).build()
      }

      return chain.proceed(request)
    }
  }

  private class TimberLogger : HttpLoggingInterceptor.Logger {
    override fun log(message: String) {
      // Every logged HTTP line is written at error priority.
      Timber.e(message)
    }
  }
}
