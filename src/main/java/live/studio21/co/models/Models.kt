/*
 * Gson fills these data classes from the panel's JSON, mapping each SerializedName key onto its
 * property. Category ids are text, and each stream or series is linked to a category when its
 * categoryId equals that category's categoryId. Keys that are absent come out as null in the
 * nullable fields.
 */
package live.studio21.co.models

import com.google.gson.annotations.SerializedName

// Modelos da API do painel (player_api.php); só os campos que o app usa.

data class LiveCategory(
    @SerializedName("category_id") val categoryId: String?,
    @SerializedName("category_name") val categoryName: String?
)

/**
 * A missing stream_id leaves streamId at 0 rather than failing, because Gson fills absent fields
 * with defaults and skips Kotlin's null checks.
 */
data class LiveStream(
    @SerializedName("stream_id") val streamId: Int,
    @SerializedName("name") val name: String?,
    @SerializedName("category_id") val categoryId: String?
)

data class VodCategory(
    @SerializedName("category_id") val categoryId: String?,
    @SerializedName("category_name") val categoryName: String?
)

data class VodStream(
    @SerializedName("stream_id") val streamId: Int,
    @SerializedName("name") val name: String?,
    @SerializedName("category_id") val categoryId: String?,
    @SerializedName("rating") val rating: String?
)

data class SeriesCategory(
    @SerializedName("category_id") val categoryId: String?,
    @SerializedName("category_name") val categoryName: String?,
    @SerializedName("parent_id") val parentId: Int?
)

data class Series(
    @SerializedName("series_id") val seriesId: Int,
    @SerializedName("name") val name: String?,
    @SerializedName("category_id") val categoryId: String?
)

// exp_date vem em segundos (como texto ou número); status é "Active" numa conta válida.
data class UserInfo(
    @SerializedName("username") val username: String?,
    @SerializedName("status") val status: String?,
    @SerializedName("exp_date") val exp_date: Long?
)

/**
 * Wraps the user_info object of the account reply; a reply without that key gives a null userInfo.
 */
data class UserApiResponse(
    @SerializedName("user_info") val userInfo: UserInfo?
)
