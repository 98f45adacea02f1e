/*
 * Turns channel JSON into Channel objects. fromJSON walks an array and hands each object element
 * to channelFromJSON. That method fills the fields, appends one Stream per element of the stream
 * array and then builds the channel's EPG fragments.
 */
package sk.quavebex.winiptv.data;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChannelFactory {

    public ChannelFactory() {
    }

    public static Channel channelFromJSON(JSONObject jsonObject) {
        Channel channel = new Channel();
        // A missing key or a wrong type aborts the rest of the parse. The channel is still
        // returned with the fields set so far. If the error comes before createFragments, that
        // step is skipped and the fragment lists stay null.
        try {
            // Deserialize json into object fields
            channel.id = jsonObject.getString("id");
            channel.name = jsonObject.getString("name");
            channel.logo = jsonObject.getString("logo");
            channel.archive = jsonObject.getBoolean("archive");
            channel.adult = jsonObject.getBoolean("adult");
            // Streams are appended, in array order, to the list the new Channel created itself.
            JSONArray streams = jsonObject.getJSONArray("stream");
            for (int i = 0; i < streams.length(); i ++) {
                JSONObject streamObj = streams.getJSONObject(i);
                channel.streams.streams.add(new Stream(streamObj));
            }
            // id_content must be read before createFragments, which copies content_id into every
            // fragment.
            channel.content_id = jsonObject.getString("id_content");
            channel.createFragments();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return channel;
    }

    public static ArrayList<Channel> fromJSON(JSONArray jsonObjects) {
        ArrayList<Channel> channels = new ArrayList<Channel>(jsonObjects.length());
        // Process each result in json array, decode and convert to business
        // object
        for (int i = 0; i < jsonObjects.length(); i++) {
            JSONObject object;
            try {
                object = jsonObjects.getJSONObject(i);
            } catch (JSONException e) {
                e.printStackTrace();
                continue;
            }
            Channel channel = ChannelFactory.channelFromJSON(object);
            if (channel != null) {
                channels.add(channel);
            }
        }
        return channels;
    }
}
