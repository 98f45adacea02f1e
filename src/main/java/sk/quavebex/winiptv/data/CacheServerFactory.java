/*
 * Builds CacheServer objects from JSON. fromJSON walks an array, passes each object element to
 * serverFromJSON and collects the results in array order.
 */
package sk.quavebex.winiptv.data;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CacheServerFactory {

    /**
     * Reads the name, url and test keys in that order. A missing key stops the reading, leaves
     * that field and the ones after it null, and still returns the partly filled server. The time
     * field is not read and stays 0.
     */
    public static CacheServer serverFromJSON(JSONObject jsonObject) {
        CacheServer cacheServer = new CacheServer();
        try {
            cacheServer.name = jsonObject.getString("name");
            cacheServer.url = jsonObject.getString("url");
            cacheServer.testUrl = jsonObject.getString("test");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return cacheServer;
    }

    public static ArrayList<CacheServer> fromJSON(JSONArray jsonObjects) {
        ArrayList<CacheServer> servers = new ArrayList<CacheServer>(jsonObjects.length());
        for (int i = 0; i < jsonObjects.length(); i++) {
            JSONObject object;
            try {
                object = jsonObjects.getJSONObject(i);
            } catch (JSONException e) {
                e.printStackTrace();
                continue;
            }
            CacheServer server = CacheServerFactory.serverFromJSON(object);
            if (server != null) {
                servers.add(server);
            }
        }
        return servers;
    }
}
