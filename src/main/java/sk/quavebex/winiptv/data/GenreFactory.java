/*
 * Builds Genre objects from JSON. fromJSON walks an array, passes each object element to
 * genreFromJSON and keeps the results in array order.
 */
package sk.quavebex.winiptv.data;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GenreFactory {

    public GenreFactory() {
    }

    /**
     * Reads id, then title. A missing key stops the reading and the genre is returned partly
     * filled, with genreItems still null and hasAllItems false.
     */
    public static Genre genreFromJSON(JSONObject jsonObject) {
        Genre genre = new Genre();
        try {
            // Deserialize json into object fields
            genre.id = jsonObject.getString("id");
            genre.title = jsonObject.getString("title");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return genre;
    }

    public static ArrayList<Genre> fromJSON(JSONArray jsonObjects) {
        ArrayList<Genre> genres = new ArrayList<Genre>(jsonObjects.length());
        // Process each result in json array, decode and convert to business
        // object
        for (int i = 0; i < jsonObjects.length(); i++) {
            JSONObject object;
            try {
                object = jsonObjects.getJSONObject(i);
            } catch (JSONException e) {
                // A non-object element is logged and skipped, so the result can be shorter than
                // the array.
                e.printStackTrace();
                continue;
            }
            Genre genre = GenreFactory.genreFromJSON(object);
            if (genre != null) {
                genres.add(genre);
            }
        }
        return genres;
    }
}
