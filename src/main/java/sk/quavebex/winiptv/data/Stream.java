/*
 * Wraps one playable stream URL from JSON with its optional cache details and a numeric quality
 * mark that ranks streams. ListOfStreams uses that mark to choose a stream.
 */
package sk.quavebex.winiptv.data;

import org.json.JSONException;
import org.json.JSONObject;

public class Stream {

    private String url;
    private String quality;
    private String distance;
    private String server;
    private String service;

    private int qualityMark;

    /**
     * "url" is required. "quality_human" is optional. When "cache" is present, all three of its
     * keys are required, and otherwise the three cache fields are null.
     */
    public Stream(JSONObject streamJSON) throws JSONException {
        this.url = streamJSON.getString("url");
        this.quality = streamJSON.optString("quality_human");
        if(streamJSON.has("cache")) {
            JSONObject cacheJSON = streamJSON.getJSONObject("cache");
            this.distance = cacheJSON.getString("distance");
            this.server = cacheJSON.getString("name");
            this.service = cacheJSON.getString("service");
        } else {
            this.distance = null;
            this.server = null;
            this.service = null;
        }

        if(streamJSON.has("quality_id")) {
            int qualityId = streamJSON.getInt("quality_id");
            int resolution = streamJSON.getInt("resolution");
            int res = 0;

            // Only 1080 adds one; 720 and any other resolution add nothing.
            if(resolution == 720) {
                res = 0;
            } else if(resolution == 1080) {
                res = 1;
            }

            // Quality ids 1, 2 and 3 map to even bases 0, 2 and 4, with 1080 one higher: id 2 at
            // 1080 gives 3. An unknown id leaves the mark at its default of 0.
            switch (qualityId) {
                case 1:
                    qualityMark = 0 + res;
                    break;
                case 2:
                    qualityMark = 2 + res;
                    break;
                case 3:
                    qualityMark = 4 + res;
                    break;
                default:
                    break;
            }

        } else {
            // A stream with no "quality_id" gets -1, below every known mark.
            qualityMark = -1;
        }
    }

    public String getUrl() {
        return url;
    }

    public String getQuality() {
        return quality;
    }

    public String getServer() {
        return server;
    }

    public String getDistance() {
        return distance;
    }

    public String getService() {
        return service;
    }

    public int getQualityMark() {
        return qualityMark;
    }
}
