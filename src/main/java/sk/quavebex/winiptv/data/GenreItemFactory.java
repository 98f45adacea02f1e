/*
 * Turns archive JSON into GenreItem objects. Each object's type is inferred from which nested
 * object is present: "type_series" first, then "type_season", and otherwise it is a playable
 * programme. The caller's title fills in where the JSON gives none. Parse errors are printed and
 * swallowed, so a caller may receive items that are only partly filled.
 */
package sk.quavebex.winiptv.data;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GenreItemFactory {

    /**
     * Always returns a GenreItem. If a required key is missing or a date fails to parse, fields
     * set before the failure keep their values and the rest stay at their defaults.
     */
    public static GenreItem genreItemFromJSON(JSONObject genreItemJSON, String title) {
        GenreItem genreItem = new GenreItem();
        JSONObject typeJSONObject;
        try {
            // The presence of the "type_series" object, not any type field, selects the series
            // branch.
            typeJSONObject = genreItemJSON.optJSONObject("type_series");
            if(typeJSONObject != null) {
                genreItem.type = Constants.ARCHIVE_ITEM_TYPE_SERIES;
                genreItem.title = genreItemJSON.getString("title");
                genreItem.iconURL = genreItemJSON.getString("icon");
                genreItem.score = genreItemJSON.getDouble("score");

                genreItem.seriesId = typeJSONObject.getInt("id");
                genreItem.seasonCount = typeJSONObject.getInt("season_count");
                genreItem.programmeCount = typeJSONObject.getInt("programme_count");
            } else {
                typeJSONObject = genreItemJSON.optJSONObject("type_season");
                if (typeJSONObject != null) {
                    genreItem.type = Constants.ARCHIVE_ITEM_TYPE_SEASON;
                    genreItem.seasonNumber = typeJSONObject.getInt("season_number");
                    genreItem.programmeCount = typeJSONObject.getInt("programme_count");
                    genreItem.iconURL = genreItemJSON.getString("icon");
                    genreItem.score = genreItemJSON.getDouble("score");
                    // Season entries always take the caller's title and ignore any "title" in the
                    // JSON.
                    genreItem.title = title;
                } else {
                    genreItem.type = Constants.ARCHIVE_ITEM_TYPE_PLAYABLE;
                    SimpleDateFormat sdf = new SimpleDateFormat(Constants.API_DATE_FORMAT, Locale.getDefault());

                    // optString with a null fallback lets a missing "title" fall back to the
                    // caller's title.
                    genreItem.title = genreItemJSON.optString("title", null);
                    if(genreItem.title == null) {
                        genreItem.title = title;
                    }
                    genreItem.channel = genreItemJSON.getString("channel");
                    genreItem.channel_id = genreItemJSON.getString("channel_id_content");
                    genreItem.description = genreItemJSON.getString("description");
                    // Start and stop use the API date format in the device locale; a
                    // ParseException on start leaves both dates unset.
                    genreItem.start = sdf.parse(genreItemJSON.getString("start"));
                    genreItem.stop = sdf.parse(genreItemJSON.getString("stop"));
                    genreItem.iconURL = genreItemJSON.getString("icon");
                    genreItem.score = genreItemJSON.getDouble("score");

                }
            }
        } catch (JSONException | ParseException e) {
            e.printStackTrace();
        }

        return genreItem;
    }

    // factory method to iterate through the JSONArray of
    // JSONObjects and create GenreItems out of them
    static public ArrayList<GenreItem> fromJSON(JSONArray jsonObjects, String title) {
        // Capacity is preset to the input length; the result can be shorter when some entries are
        // skipped.
        ArrayList<GenreItem> genreItems = new ArrayList<>(jsonObjects.length());
        for (int i = 0; i < jsonObjects.length(); i++) {
            JSONObject genreItemJSON;
            try {
                genreItemJSON = jsonObjects.getJSONObject(i);
            } catch (JSONException e) {
                e.printStackTrace();
                // An element that is not a JSON object is skipped and the rest are still read.
                continue;
            }
            GenreItem genreItem = genreItemFromJSON(genreItemJSON, title);
            if (genreItem != null) {
                genreItems.add(genreItem);
            }
        }
        return genreItems;
    }
}
