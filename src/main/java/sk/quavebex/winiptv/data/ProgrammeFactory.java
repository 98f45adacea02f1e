/*
 * Builds Programme objects from EPG JSON, either as a whole channel listing or as the single
 * current entry for one channel. Missing required keys raise JSONException. Bad dates are printed
 * and leave the dates unset, or make actualFromJSON return null.
 */
package sk.quavebex.winiptv.data;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProgrammeFactory {

    /**
     * A count of zero or less returns null rather than an empty list. A missing "count" returns an
     * empty list. A bad entry stops the loop, and the entries parsed before it are returned.
     */
    static public ArrayList<Programme> fromJSON(JSONObject jsonObject) {
        ArrayList<Programme> programmes = new ArrayList<Programme>();
        try {
            int count = jsonObject.getInt("count");
            if (count > 0) {
                JSONArray epgJSON = jsonObject.getJSONArray("epg");
                for (int i = 0; i < epgJSON.length(); i++) {
                    programmes.add(programmeFromJSON(epgJSON.getJSONObject(i)));
                }
            } else {
                programmes = null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return programmes;
    }

    /**
     * Missing title, description, duration or genres throws JSONException. If start fails to
     * parse, both dates stay null; if only stop fails, start is kept.
     */
    public static Programme programmeFromJSON(JSONObject programmeJSON) throws JSONException {
        Programme programme = new Programme();
        programme.title = programmeJSON.getString("title");
        programme.description = programmeJSON.getString("description");
        programme.duration = programmeJSON.getInt("duration");
        programme.genres = getGenres(programmeJSON.getJSONArray("genres"));
        SimpleDateFormat sdf = new SimpleDateFormat(Constants.API_DATE_FORMAT, Locale.getDefault());
        try {
            programme.start = sdf.parse(programmeJSON.getString("start"));
            programme.stop = sdf.parse(programmeJSON.getString("stop"));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        programme.archived = programmeJSON.optBoolean("archived", false);

        return programme;

    }

    /**
     * Each array element is read as a string; an element that has no string form throws
     * JSONException.
     */
    public static ArrayList<String> getGenres(JSONArray jsonArray) throws JSONException {
        ArrayList<String> genres = new ArrayList<String>();
        for (int i = 0; i < jsonArray.length(); i++) {
            genres.add(jsonArray.getString(i));
        }
        return genres;
    }

    /**
     * Reads only the first entry under epg, then channelId, then epg. Returns null if either
     * object level is missing or a time does not parse. An empty inner array throws JSONException.
     */
    public static Programme actualFromJSON(JSONObject jsonObject, String channelId) throws JSONException {
        JSONObject epgJSON = jsonObject.optJSONObject("epg");
        Programme programme = null;
        JSONObject actualJSON;
        if (epgJSON != null) {
            actualJSON = epgJSON.optJSONObject(channelId);
            if (actualJSON != null) {
                JSONArray channelEpgJSON = actualJSON.getJSONArray("epg");
                actualJSON = channelEpgJSON.getJSONObject(0);
                programme = new Programme();
                // optString yields an empty string for a missing key. The description here is read
                // from "desc", not "description".
                programme.title = actualJSON.optString("title");
                programme.description = actualJSON.optString("desc");
                SimpleDateFormat sdf = new SimpleDateFormat(Constants.API_DATE_FORMAT, Locale.getDefault());
                try {
                    programme.start = sdf.parse(actualJSON.getString("start"));
                    programme.stop = sdf.parse(actualJSON.getString("stop"));
                    // Stop is moved one second later so the duration counts the final second:
                    // 20:00:00 to 20:59:59 gives 3600 seconds.
                    programme.stop.setTime(programme.stop.getTime() + 1000); //inclusive
                } catch (ParseException e) {
                    e.printStackTrace();
                    return null;
                }
                long start = programme.start.getTime();
                long stop = programme.stop.getTime();
                // Duration is stored in seconds.
                programme.duration = (int) ((stop - start) / 1000);
            }
        }
        return programme;
    }
}
