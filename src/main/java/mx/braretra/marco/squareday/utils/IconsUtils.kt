/*
 * Builds a fixed in-memory catalogue of 150 Icon records and runs a case-insensitive text search
 * over a list of them. getIconsList creates a new list on every call. Each Icon in it gets a
 * hard-coded id, a description read from string resources through the supplied Context, and a
 * hard-coded iconName string. getFilteredIconsList takes any list of Icon plus a search text and
 * keeps the entries whose description contains that text. Both are suspend functions that switch
 * to Dispatchers.IO, so they must be called from a coroutine, and the object keeps no state
 * between calls.
 */
package mx.braretra.marco.squareday.utils

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import mx.braretra.marco.squareday.R
import mx.braretra.marco.squareday.data.model.Icon

/**
 * Nothing is cached here. Each getIconsList call repeats all 150 string lookups and Icon
 * allocations, so a caller that wants to avoid that work has to keep the returned list itself.
 */
object IconsUtils {
    /**
     * The whole build runs inside withContext(Dispatchers.IO). The calling coroutine suspends
     * until all 150 entries exist, then resumes on its own dispatcher with the finished list.
     * Descriptions come from context.getString, so they follow the locale and configuration of the
     * Context passed in. Calling again with a Context in another language gives the same ids and
     * iconName values but translated descriptions. Those translated descriptions are the only text
     * getFilteredIconsList later searches.
     */
    suspend fun getIconsList(context: Context): List<Icon> = withContext(Dispatchers.IO) {
        // The list is local to this call, so every caller receives its own instance. Entries are
        // appended in ascending id order starting at 1 with no gaps, so an icon's position equals
        // its id minus one: id 1 sits at index 0 and id 150 at index 149.
        val iconsList = mutableListOf<Icon>()
        // Every entry follows one pattern. The id is a Long literal, unique, and one higher than
        // the previous entry's id. The description is already-resolved text, not a resource key.
        // The iconName is a plain string literal that the compiler does not check against
        // anything, so a misspelling here still compiles.
        iconsList.add(
            Icon(
                id = 1L,
                description = context.getString(R.string.icon_favorite),
                iconName = "icon_favorite"
            )
        )
        iconsList.add(
            Icon(
                id = 2L,
                description = context.getString(R.string.icon_account_balance),
                iconName = "icon_account_balance"
            )
        )
        iconsList.add(
            Icon(
                id = 3L,
                description = context.getString(R.string.icon_alarm),
                iconName = "icon_alarm"
            )
        )
        iconsList.add(
            Icon(
                id = 4L,
                description = context.getString(R.string.icon_android),
                iconName = "icon_android"
            )
        )
        iconsList.add(
            Icon(
                id = 5L,
                description = context.getString(R.string.icon_assignment),
                iconName = "icon_assignment"
            )
        )
        iconsList.add(
            Icon(
                id = 6L,
                description = context.getString(R.string.icon_announcement),
                iconName = "icon_announcement"
            )
        )
        iconsList.add(
            Icon(
                id = 7L,
                description = context.getString(R.string.icon_build),
                iconName = "icon_build"
            )
        )
        iconsList.add(
            Icon(
                id = 8L,
                description = context.getString(R.string.icon_code),
                iconName = "icon_code"
            )
        )
        // Id 9 is a separate entry from id 1 even though their resource keys share a prefix.
        // Nothing in this list removes duplicates, so if two resources ever resolve to the same
        // text, both icons appear in search results.
        iconsList.add(
            Icon(
                id = 9L,
                description = context.getString(R.string.icon_favorite_border),
                iconName = "icon_favorite_border"
            )
        )
        iconsList.add(
            Icon(
                id = 10L,
                description = context.getString(R.string.icon_accessible),
                iconName = "icon_accessible"
            )
        )
        iconsList.add(
            Icon(
                id = 11L,
                description = context.getString(R.string.icon_airplane),
                iconName = "icon_airplane"
            )
        )
        iconsList.add(
            Icon(
                id = 12L,
                description = context.getString(R.string.icon_album),
                iconName = "icon_album"
            )
        )
        iconsList.add(
            Icon(
                id = 13L,
                description = context.getString(R.string.icon_money),
                iconName = "icon_money"
            )
        )
        // Here iconName "icon_audiotrack" differs from the description key icon_audio_track by one
        // underscore. The two strings cannot be derived from each other, so an added or renamed
        // entry needs both set explicitly.
        iconsList.add(
            Icon(
                id = 14L,
                description = context.getString(R.string.icon_audio_track),
                iconName = "icon_audiotrack"
            )
        )
        iconsList.add(
            Icon(
                id = 15L,
                description = context.getString(R.string.icon_beach),
                iconName = "icon_beach"
            )
        )
        iconsList.add(
            Icon(
                id = 16L,
                description = context.getString(R.string.icon_block),
                iconName = "icon_block"
            )
        )
        iconsList.add(
            Icon(
                id = 17L,
                description = context.getString(R.string.icon_book),
                iconName = "icon_book"
            )
        )
        iconsList.add(
            Icon(
                id = 18L,
                description = context.getString(R.string.icon_moon),
                iconName = "icon_moon"
            )
        )
        iconsList.add(
            Icon(
                id = 19L,
                description = context.getString(R.string.icon_brightness),
                iconName = "icon_brightness"
            )
        )
        iconsList.add(
            Icon(
                id = 20L,
                description = context.getString(R.string.icon_brush),
                iconName = "icon_brush"
            )
        )
        iconsList.add(
            Icon(
                id = 21L,
                description = context.getString(R.string.icon_business),
                iconName = "icon_business"
            )
        )
        iconsList.add(
            Icon(
                id = 22L,
                description = context.getString(R.string.icon_cake),
                iconName = "icon_cake"
            )
        )
        iconsList.add(
            Icon(
                id = 23L,
                description = context.getString(R.string.icon_call),
                iconName = "icon_call"
            )
        )
        iconsList.add(
            Icon(
                id = 24L,
                description = context.getString(R.string.icon_casino),
                iconName = "icon_casino"
            )
        )
        iconsList.add(
            Icon(
                id = 25L,
                description = context.getString(R.string.icon_child_friendly),
                iconName = "icon_child_friendly"
            )
        )
        iconsList.add(
            Icon(
                id = 26L,
                description = context.getString(R.string.icon_cloud),
                iconName = "icon_cloud"
            )
        )
        // The description key is icon_palette but iconName is "icon_color_lens". A search matches
        // the palette description text only, because getFilteredIconsList never looks at iconName.
        iconsList.add(
            Icon(
                id = 27L,
                description = context.getString(R.string.icon_palette),
                iconName = "icon_color_lens"
            )
        )
        iconsList.add(
            Icon(
                id = 28L,
                description = context.getString(R.string.icon_computer),
                iconName = "icon_computer"
            )
        )
        iconsList.add(
            Icon(
                id = 29L,
                description = context.getString(R.string.icon_create),
                iconName = "icon_create"
            )
        )
        iconsList.add(
            Icon(
                id = 30L,
                description = context.getString(R.string.icon_credit_card),
                iconName = "icon_credit_card"
            )
        )
        iconsList.add(
            Icon(
                id = 31L,
                description = context.getString(R.string.icon_desktop),
                iconName = "icon_desktop"
            )
        )
        iconsList.add(
            Icon(
                id = 32L,
                description = context.getString(R.string.icon_bike),
                iconName = "icon_bike"
            )
        )
        iconsList.add(
            Icon(
                id = 33L,
                description = context.getString(R.string.icon_boat),
                iconName = "icon_boat"
            )
        )
        iconsList.add(
            Icon(
                id = 34L,
                description = context.getString(R.string.icon_bus),
                iconName = "icon_bus"
            )
        )
        iconsList.add(
            Icon(
                id = 35L,
                description = context.getString(R.string.icon_car),
                iconName = "icon_car"
            )
        )
        iconsList.add(
            Icon(
                id = 36L,
                description = context.getString(R.string.icon_railway),
                iconName = "icon_railway"
            )
        )
        iconsList.add(
            Icon(
                id = 37L,
                description = context.getString(R.string.icon_run),
                iconName = "icon_run"
            )
        )
        iconsList.add(
            Icon(
                id = 38L,
                description = context.getString(R.string.icon_subway),
                iconName = "icon_subway"
            )
        )
        iconsList.add(
            Icon(
                id = 39L,
                description = context.getString(R.string.icon_walk),
                iconName = "icon_walk"
            )
        )
        iconsList.add(
            Icon(
                id = 40L,
                description = context.getString(R.string.icon_euro_symbol),
                iconName = "icon_euro_symbol"
            )
        )
        iconsList.add(
            Icon(
                id = 41L,
                description = context.getString(R.string.icon_puzzle),
                iconName = "icon_puzzle"
            )
        )
        iconsList.add(
            Icon(
                id = 42L,
                description = context.getString(R.string.icon_fitness),
                iconName = "icon_fitness"
            )
        )
        iconsList.add(
            Icon(
                id = 43L,
                description = context.getString(R.string.icon_flower),
                iconName = "icon_flower"
            )
        )
        iconsList.add(
            Icon(
                id = 44L,
                description = context.getString(R.string.icon_flag),
                iconName = "icon_flag"
            )
        )
        iconsList.add(
            Icon(
                id = 45L,
                description = context.getString(R.string.icon_format_paint),
                iconName = "icon_format_paint"
            )
        )
        // The description key is icon_breakfast while iconName adds a word: "icon_free_breakfast".
        iconsList.add(
            Icon(
                id = 46L,
                description = context.getString(R.string.icon_breakfast),
                iconName = "icon_free_breakfast"
            )
        )
        iconsList.add(
            Icon(
                id = 47L,
                description = context.getString(R.string.icon_functions),
                iconName = "icon_functions"
            )
        )
        iconsList.add(
            Icon(
                id = 48L,
                description = context.getString(R.string.icon_golf),
                iconName = "icon_golf"
            )
        )
        iconsList.add(
            Icon(
                id = 49L,
                description = context.getString(R.string.icon_grade),
                iconName = "icon_grade"
            )
        )
        iconsList.add(
            Icon(
                id = 50L,
                description = context.getString(R.string.icon_group),
                iconName = "icon_group"
            )
        )
        iconsList.add(
            Icon(
                id = 51L,
                description = context.getString(R.string.icon_headset),
                iconName = "icon_headset"
            )
        )
        iconsList.add(
            Icon(
                id = 52L,
                description = context.getString(R.string.icon_healing),
                iconName = "icon_healing"
            )
        )
        iconsList.add(
            Icon(
                id = 53L,
                description = context.getString(R.string.icon_home),
                iconName = "icon_home"
            )
        )
        iconsList.add(
            Icon(
                id = 54L,
                description = context.getString(R.string.icon_hot_tub),
                iconName = "icon_hot_tub"
            )
        )
        iconsList.add(
            Icon(
                id = 55L,
                description = context.getString(R.string.icon_hotel),
                iconName = "icon_hotel"
            )
        )
        iconsList.add(
            Icon(
                id = 56L,
                description = context.getString(R.string.icon_hourglass),
                iconName = "icon_hourglass"
            )
        )
        iconsList.add(
            Icon(
                id = 57L,
                description = context.getString(R.string.icon_landscape),
                iconName = "icon_landscape"
            )
        )
        iconsList.add(
            Icon(
                id = 58L,
                description = context.getString(R.string.icon_language),
                iconName = "icon_language"
            )
        )
        // The key icon_light_bulb has an underscore that iconName "icon_lightbulb" lacks, another
        // case where the two names must be kept in step by hand.
        iconsList.add(
            Icon(
                id = 59L,
                description = context.getString(R.string.icon_light_bulb),
                iconName = "icon_lightbulb"
            )
        )
        // From id 60 through id 75, every iconName carries a "local_" segment that the matching
        // resource key lacks. For example, icon_bar pairs with "icon_local_bar" (id 60) and
        // icon_taxi with "icon_local_taxi" (id 75).
        iconsList.add(
            Icon(
                id = 60L,
                description = context.getString(R.string.icon_bar),
                iconName = "icon_local_bar"
            )
        )
        iconsList.add(
            Icon(
                id = 61L,
                description = context.getString(R.string.icon_cafe),
                iconName = "icon_local_cafe"
            )
        )
        iconsList.add(
            Icon(
                id = 62L,
                description = context.getString(R.string.icon_dining),
                iconName = "icon_local_dining"
            )
        )
        iconsList.add(
            Icon(
                id = 63L,
                description = context.getString(R.string.icon_florist),
                iconName = "icon_local_florist"
            )
        )
        iconsList.add(
            Icon(
                id = 64L,
                description = context.getString(R.string.icon_gas_station),
                iconName = "icon_local_gas_station"
            )
        )
        iconsList.add(
            Icon(
                id = 65L,
                description = context.getString(R.string.icon_grocery),
                iconName = "icon_local_grocery"
            )
        )
        iconsList.add(
            Icon(
                id = 66L,
                description = context.getString(R.string.icon_hospital),
                iconName = "icon_local_hospital"
            )
        )
        iconsList.add(
            Icon(
                id = 67L,
                description = context.getString(R.string.icon_laundry),
                iconName = "icon_local_laundry"
            )
        )
        iconsList.add(
            Icon(
                id = 68L,
                description = context.getString(R.string.icon_library),
                iconName = "icon_local_library"
            )
        )
        iconsList.add(
            Icon(
                id = 69L,
                description = context.getString(R.string.icon_mall),
                iconName = "icon_local_mall"
            )
        )
        iconsList.add(
            Icon(
                id = 70L,
                description = context.getString(R.string.icon_movies),
                iconName = "icon_local_movies"
            )
        )
        iconsList.add(
            Icon(
                id = 71L,
                description = context.getString(R.string.icon_offer),
                iconName = "icon_local_offer"
            )
        )
        iconsList.add(
            Icon(
                id = 72L,
                description = context.getString(R.string.icon_parking),
                iconName = "icon_local_parking"
            )
        )
        iconsList.add(
            Icon(
                id = 73L,
                description = context.getString(R.string.icon_pharmacy),
                iconName = "icon_local_pharmacy"
            )
        )
        iconsList.add(
            Icon(
                id = 74L,
                description = context.getString(R.string.icon_pizza),
                iconName = "icon_local_pizza"
            )
        )
        iconsList.add(
            Icon(
                id = 75L,
                description = context.getString(R.string.icon_taxi),
                iconName = "icon_local_taxi"
            )
        )
        // The key icon_city pairs with iconName "icon_location_city", which has an extra segment.
        iconsList.add(
            Icon(
                id = 76L,
                description = context.getString(R.string.icon_city),
                iconName = "icon_location_city"
            )
        )
        // The key icon_mail pairs with iconName "icon_mail_outline".
        iconsList.add(
            Icon(
                id = 77L,
                description = context.getString(R.string.icon_mail),
                iconName = "icon_mail_outline"
            )
        )
        iconsList.add(
            Icon(
                id = 78L,
                description = context.getString(R.string.icon_motorcycle),
                iconName = "icon_motorcycle"
            )
        )
        iconsList.add(
            Icon(
                id = 79L,
                description = context.getString(R.string.icon_pets),
                iconName = "icon_pets"
            )
        )
        iconsList.add(
            Icon(
                id = 80L,
                description = context.getString(R.string.icon_pool),
                iconName = "icon_pool"
            )
        )
        // The key icon_pregnant pairs with iconName "icon_pregnant_woman".
        iconsList.add(
            Icon(
                id = 81L,
                description = context.getString(R.string.icon_pregnant),
                iconName = "icon_pregnant_woman"
            )
        )
        // The key icon_world and iconName "icon_public" share no word at all, so no naming rule
        // maps one to the other.
        iconsList.add(
            Icon(
                id = 82L,
                description = context.getString(R.string.icon_world),
                iconName = "icon_public"
            )
        )
        iconsList.add(
            Icon(
                id = 83L,
                description = context.getString(R.string.icon_radio),
                iconName = "icon_radio"
            )
        )
        iconsList.add(
            Icon(
                id = 84L,
                description = context.getString(R.string.icon_rowing),
                iconName = "icon_rowing"
            )
        )
        iconsList.add(
            Icon(
                id = 85L,
                description = context.getString(R.string.icon_school),
                iconName = "icon_school"
            )
        )
        // Ids 86 through 90 add a "sentiment_" segment to iconName that their keys lack. For
        // example, icon_dissatisfied pairs with "icon_sentiment_dissatisfied" and
        // icon_very_satisfied with "icon_sentiment_very_satisfied".
        iconsList.add(
            Icon(
                id = 86L,
                description = context.getString(R.string.icon_dissatisfied),
                iconName = "icon_sentiment_dissatisfied"
            )
        )
        iconsList.add(
            Icon(
                id = 87L,
                description = context.getString(R.string.icon_neutral),
                iconName = "icon_sentiment_neutral"
            )
        )
        iconsList.add(
            Icon(
                id = 88L,
                description = context.getString(R.string.icon_satisfied),
                iconName = "icon_sentiment_satisfied"
            )
        )
        iconsList.add(
            Icon(
                id = 89L,
                description = context.getString(R.string.icon_very_dissatisfied),
                iconName = "icon_sentiment_very_dissatisfied"
            )
        )
        iconsList.add(
            Icon(
                id = 90L,
                description = context.getString(R.string.icon_very_satisfied),
                iconName = "icon_sentiment_very_satisfied"
            )
        )
        iconsList.add(
            Icon(
                id = 91L,
                description = context.getString(R.string.icon_shopping_cart),
                iconName = "icon_shopping_cart"
            )
        )
        iconsList.add(
            Icon(
                id = 92L,
                description = context.getString(R.string.icon_smoke_free),
                iconName = "icon_smoke_free"
            )
        )
        iconsList.add(
            Icon(
                id = 93L,
                description = context.getString(R.string.icon_smoking),
                iconName = "icon_smoking"
            )
        )
        iconsList.add(
            Icon(
                id = 94L,
                description = context.getString(R.string.icon_spa),
                iconName = "icon_spa"
            )
        )
        iconsList.add(
            Icon(
                id = 95L,
                description = context.getString(R.string.icon_star_border),
                iconName = "icon_star_border"
            )
        )
        iconsList.add(
            Icon(
                id = 96L,
                description = context.getString(R.string.icon_store),
                iconName = "icon_store"
            )
        )
        iconsList.add(
            Icon(
                id = 97L,
                description = context.getString(R.string.icon_thumb_down),
                iconName = "icon_thumb_down"
            )
        )
        iconsList.add(
            Icon(
                id = 98L,
                description = context.getString(R.string.icon_thumb_up),
                iconName = "icon_thumb_up"
            )
        )
        iconsList.add(
            Icon(
                id = 99L,
                description = context.getString(R.string.icon_weekend),
                iconName = "icon_weekend"
            )
        )
        // This is the same constructor call with named arguments, written on one line. Only the
        // layout differs from the entries above, and the id sequence continues unbroken at 100.
        iconsList.add(
            Icon(id = 100L, description = context.getString(R.string.icon_whatshot), iconName = "icon_whatshot")
        )
        // Ids 101 and 102 are also one-line entries. Their resource keys and iconName values match
        // exactly, apart from the key being a reference and iconName a literal.
        iconsList.add(Icon(id = 101L, description = context.getString(R.string.icon_360), iconName = "icon_360"))
        iconsList.add(Icon(id = 102L, description = context.getString(R.string.icon_5g), iconName = "icon_5g"))
        iconsList.add(
            Icon(
                id = 103L,
                description = context.getString(R.string.icon_6_ft_apart),
                iconName = "icon_6_ft_apart"
            )
        )
        iconsList.add(
            Icon(
                id = 104L,
                description = context.getString(R.string.icon_ac_unit),
                iconName = "icon_ac_unit"
            )
        )
        // Ids 10, 105 and 106 are distinct entries with related keys (icon_accessible,
        // icon_accessibility_new, icon_accessibility). A query matching the shared part of their
        // descriptions returns all three, in id order.
        iconsList.add(
            Icon(
                id = 105L,
                description = context.getString(R.string.icon_accessibility_new),
                iconName = "icon_accessibility_new"
            )
        )
        iconsList.add(
            Icon(
                id = 106L,
                description = context.getString(R.string.icon_accessibility),
                iconName = "icon_accessibility"
            )
        )
        iconsList.add(
            Icon(
                id = 107L,
                description = context.getString(R.string.icon_agriculture),
                iconName = "icon_agriculture"
            )
        )
        iconsList.add(
            Icon(
                id = 108L,
                description = context.getString(R.string.icon_wallet),
                iconName = "icon_wallet"
            )
        )
        iconsList.add(
            Icon(
                id = 109L,
                description = context.getString(R.string.icon_all_inclusive),
                iconName = "icon_all_inclusive"
            )
        )
        iconsList.add(
            Icon(
                id = 110L,
                description = context.getString(R.string.icon_seat_recline),
                iconName = "icon_seat_recline"
            )
        )
        iconsList.add(
            Icon(
                id = 111L,
                description = context.getString(R.string.icon_anchor),
                iconName = "icon_anchor"
            )
        )
        iconsList.add(
            Icon(
                id = 112L,
                description = context.getString(R.string.icon_apartment),
                iconName = "icon_apartment"
            )
        )
        iconsList.add(
            Icon(
                id = 113L,
                description = context.getString(R.string.icon_architecture),
                iconName = "icon_architecture"
            )
        )
        iconsList.add(
            Icon(
                id = 114L,
                description = context.getString(R.string.icon_baby_changing),
                iconName = "icon_baby_changing"
            )
        )
        iconsList.add(
            Icon(
                id = 115L,
                description = context.getString(R.string.icon_bathtub),
                iconName = "icon_bathtub"
            )
        )
        iconsList.add(
            Icon(
                id = 116L,
                description = context.getString(R.string.icon_battery_charging),
                iconName = "icon_battery_charging"
            )
        )
        iconsList.add(
            Icon(
                id = 117L,
                description = context.getString(R.string.icon_bedtime),
                iconName = "icon_bedtime"
            )
        )
        iconsList.add(
            Icon(
                id = 118L,
                description = context.getString(R.string.icon_biotech),
                iconName = "icon_biotech"
            )
        )
        iconsList.add(
            Icon(
                id = 119L,
                description = context.getString(R.string.icon_campaign),
                iconName = "icon_campaign"
            )
        )
        iconsList.add(
            Icon(
                id = 120L,
                description = context.getString(R.string.icon_carpenter),
                iconName = "icon_carpenter"
            )
        )
        iconsList.add(
            Icon(
                id = 121L,
                description = context.getString(R.string.icon_clean_hands),
                iconName = "icon_clean_hands"
            )
        )
        iconsList.add(
            Icon(
                id = 122L,
                description = context.getString(R.string.icon_construction),
                iconName = "icon_construction"
            )
        )
        iconsList.add(
            Icon(
                id = 123L,
                description = context.getString(R.string.icon_content_cut),
                iconName = "icon_content_cut"
            )
        )
        iconsList.add(
            Icon(
                id = 124L,
                description = context.getString(R.string.icon_coronavirus),
                iconName = "icon_coronavirus"
            )
        )
        iconsList.add(
            Icon(
                id = 125L,
                description = context.getString(R.string.icon_deck),
                iconName = "icon_deck"
            )
        )
        iconsList.add(
            Icon(
                id = 126L,
                description = context.getString(R.string.icon_delete_outline),
                iconName = "icon_delete_outline"
            )
        )
        iconsList.add(
            Icon(
                id = 127L,
                description = context.getString(R.string.icon_eco),
                iconName = "icon_eco"
            )
        )
        iconsList.add(
            Icon(
                id = 128L,
                description = context.getString(R.string.icon_elderly),
                iconName = "icon_elderly"
            )
        )
        iconsList.add(
            Icon(
                id = 129L,
                description = context.getString(R.string.icon_nature),
                iconName = "icon_nature"
            )
        )
        iconsList.add(
            Icon(
                id = 130L,
                description = context.getString(R.string.icon_engineering),
                iconName = "icon_engineering"
            )
        )
        iconsList.add(
            Icon(
                id = 131L,
                description = context.getString(R.string.icon_escalator_warning),
                iconName = "icon_escalator_warning"
            )
        )
        iconsList.add(
            Icon(
                id = 132L,
                description = context.getString(R.string.icon_explore),
                iconName = "icon_explore"
            )
        )
        iconsList.add(
            Icon(
                id = 133L,
                description = context.getString(R.string.icon_family_restroom),
                iconName = "icon_family_restroom"
            )
        )
        iconsList.add(
            Icon(
                id = 134L,
                description = context.getString(R.string.icon_fastfood),
                iconName = "icon_fastfood"
            )
        )
        iconsList.add(
            Icon(
                id = 135L,
                description = context.getString(R.string.icon_fence),
                iconName = "icon_fence"
            )
        )
        iconsList.add(
            Icon(
                id = 136L,
                description = context.getString(R.string.icon_handyman),
                iconName = "icon_handyman"
            )
        )
        iconsList.add(
            Icon(
                id = 137L,
                description = context.getString(R.string.icon_kitchen),
                iconName = "icon_kitchen"
            )
        )
        iconsList.add(
            Icon(
                id = 138L,
                description = context.getString(R.string.icon_masks),
                iconName = "icon_masks"
            )
        )
        iconsList.add(
            Icon(
                id = 139L,
                description = context.getString(R.string.icon_mic),
                iconName = "icon_mic"
            )
        )
        iconsList.add(
            Icon(
                id = 140L,
                description = context.getString(R.string.icon_microwave),
                iconName = "icon_microwave"
            )
        )
        iconsList.add(
            Icon(
                id = 141L,
                description = context.getString(R.string.icon_military),
                iconName = "icon_military"
            )
        )
        iconsList.add(
            Icon(
                id = 142L,
                description = context.getString(R.string.icon_museum),
                iconName = "icon_museum"
            )
        )
        iconsList.add(
            Icon(
                id = 143L,
                description = context.getString(R.string.icon_nights_stay),
                iconName = "icon_nights_stay"
            )
        )
        iconsList.add(
            Icon(
                id = 144L,
                description = context.getString(R.string.icon_outdoor_grill),
                iconName = "icon_outdoor_grill"
            )
        )
        iconsList.add(
            Icon(
                id = 145L,
                description = context.getString(R.string.icon_pest_control_rodent),
                iconName = "icon_pest_control_rodent"
            )
        )
        iconsList.add(
            Icon(
                id = 146L,
                description = context.getString(R.string.icon_plumbing),
                iconName = "icon_plumbing"
            )
        )
        iconsList.add(
            Icon(
                id = 147L,
                description = context.getString(R.string.icon_psychology),
                iconName = "icon_psychology"
            )
        )
        iconsList.add(
            Icon(
                id = 148L,
                description = context.getString(R.string.icon_improvement),
                iconName = "icon_improvement"
            )
        )
        iconsList.add(
            Icon(
                id = 149L,
                description = context.getString(R.string.icon_sick),
                iconName = "icon_sick"
            )
        )
        // This is the last entry, and it makes the list size 150. A new entry needs id 151 to keep
        // the rule that id equals position plus one.
        iconsList.add(
            Icon(
                id = 150L,
                description = context.getString(R.string.icon_esports),
                iconName = "icon_esports"
            )
        )
        // The label makes the list the value of the withContext block, and so the function's
        // result. It is returned typed as List<Icon>, so callers see a read-only type even though
        // the object is the MutableList created in this call.
        return@withContext iconsList
    }

    /**
     * No Context is needed here, because only descriptions already resolved when the input list
     * was built are read. The search therefore runs in whatever language that list was built in.
     * The input list is not modified, and a new list is returned on every call.
     */
    suspend fun getFilteredIconsList(
        search: CharSequence,
        list: List<Icon>
    ): List<Icon> = withContext(Dispatchers.IO) {
        // filter visits the input in order and keeps matches in that same order. Given
        // getIconsList's output, the results stay sorted by ascending id. An empty input list
        // gives an empty result.
        list.filter {
            // A match is a substring found anywhere in the description, not only at the start,
            // compared character by character with case ignored. For a description such as "Credit
            // card", the query "CAR" matches because "car" occurs inside "card". An empty query
            // matches every icon, since every string contains the empty sequence, so the whole
            // input comes back unchanged in order. The query is not trimmed, so a trailing space
            // must also occur in the description. The ids and iconName are never compared.
            it.description.contains(search, ignoreCase = true)
        }
    }
}
