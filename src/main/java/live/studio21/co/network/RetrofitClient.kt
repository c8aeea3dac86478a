/*
 * Declares the panel endpoints and builds the Retrofit service that calls them. Every call sends
 * username and password as query parameters. The list calls fix the action in the path and let
 * Gson parse a JSON array, while getUserInfo returns the raw body. configureRetrofit must run
 * before api is read. Calling it again swaps in a service for a new base URL, while all services
 * share one OkHttpClient that sets User-Agent on each request.
 */
package live.studio21.co.network

import live.studio21.co.models.LiveCategory
import live.studio21.co.models.LiveStream
import live.studio21.co.models.Series
import live.studio21.co.models.SeriesCategory
import live.studio21.co.models.VodCategory
import live.studio21.co.models.VodStream
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * API do painel IPTV: player_api.php com usuário e senha, e "action" para cada lista.
 */
interface ApiService {
    /**
     * Returns the raw body instead of a model, so the caller decides how to treat a reply that is
     * not the expected JSON.
     */
    @GET("player_api.php")
    suspend fun getUserInfo(@Query("username") username: String, @Query("password") password: String): Response<ResponseBody>

    /**
     * The fixed action is merged with the query parameters, e.g.
     * player_api.php?action=get_live_categories&username=u&password=p.
     */
    @GET("player_api.php?action=get_live_categories")
    suspend fun getCategories(@Query("username") username: String, @Query("password") password: String): Response<List<LiveCategory>>

    @GET("player_api.php?action=get_live_streams")
    suspend fun getStreams(@Query("username") username: String, @Query("password") password: String): Response<List<LiveStream>>

    @GET("player_api.php?action=get_vod_categories")
    suspend fun getVodCategories(@Query("username") username: String, @Query("password") password: String): Response<List<VodCategory>>

    @GET("player_api.php?action=get_vod_streams")
    suspend fun getVodStreams(@Query("username") username: String, @Query("password") password: String): Response<List<VodStream>>

    @GET("player_api.php?action=get_series_categories")
    suspend fun getSeriesCategories(@Query("username") username: String, @Query("password") password: String): Response<List<SeriesCategory>>

    @GET("player_api.php?action=get_series")
    suspend fun getSeries(@Query("username") username: String, @Query("password") password: String): Response<List<Series>>
}

object RetrofitClient {

    // User-Agent enviado em toda chamada; a configuração remota pode trocá-lo
    @Volatile var dynamicUserAgent: String = System.getProperty("http.agent") ?: "okhttp"

    /**
     * Reading api before configureRetrofit throws UninitializedPropertyAccessException, and only
     * this object can assign it.
     */
    lateinit var api: ApiService
        private set

    /**
     * The interceptor reads dynamicUserAgent on each request, so a change made after the client
     * was built applies from the next call. header replaces any User-Agent already set.
     */
    private val httpClient = OkHttpClient.Builder()
        .addInterceptor { chain ->
            chain.proceed(chain.request().newBuilder().header("User-Agent", dynamicUserAgent).build())
        }
        .build()

    // Aceita a URL com ou sem "/" no final
    fun configureRetrofit(baseUrl: String) {
        api = Retrofit.Builder()
            .baseUrl(if (baseUrl.endsWith("/")) baseUrl else "$baseUrl/")
            .client(httpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }
}
