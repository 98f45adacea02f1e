/*
 * Keeps the static channel lists held by MainActivity in a user-defined order, separately for TV,
 * radio and camera channels. setChannelsOrder loads each saved order, a JSON array of content ids,
 * from the activity's private preferences into the matching order list. Each getChannelList method
 * then rearranges its channel list in place to follow that order and appends channels the order
 * does not mention. It also extends the order with their ids and returns every channel paired with
 * its index in the order list. The order lists must be non-null before any getChannelList call.
 */
package sk.quavebex.winiptv.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.util.Pair;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

import sk.quavebex.winiptv.MainActivity;
import sk.quavebex.winiptv.data.Channel;
import sk.quavebex.winiptv.data.Constants;

public class ChannelUtils {

    /**
     * A category with no saved string keeps its current order list. The new list is assigned only
     * after the JSON text parses, so malformed text also leaves the old list in place.
     */
    public static void setChannelsOrder(MainActivity ctx) {
        SharedPreferences preferences = ctx.getPreferences(Context.MODE_PRIVATE);
        String channels = preferences.getString(Constants.PREF_TV_ORDER, null);
        if (channels != null) {
            try {
                JSONArray json = new JSONArray(channels);
                MainActivity.channelsTvOrder = new ArrayList<>();
                for (int i = 0; i < json.length(); i++) {
                    MainActivity.channelsTvOrder.add(json.getString(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Radio and camera orders are read the same way, each under its own preference key, and a
        // parse failure in one does not affect the others.
        channels = preferences.getString(Constants.PREF_RADIO_ORDER, null);
        if (channels != null) {
            try {
                JSONArray json = new JSONArray(channels);
                MainActivity.channelsRadioOrder = new ArrayList<>();
                for (int i = 0; i < json.length(); i++) {
                    MainActivity.channelsRadioOrder.add(json.getString(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        channels = preferences.getString(Constants.PREF_CAM_ORDER, null);
        if (channels != null) {
            try {
                JSONArray json = new JSONArray(channels);
                MainActivity.channelsCamOrder = new ArrayList<>();
                for (int i = 0; i < json.length(); i++) {
                    MainActivity.channelsCamOrder.add(json.getString(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Keys are positions in channelsTvOrder rather than in the returned list, so they can have
     * gaps: with order [a, b, c] and channels [c, d, a], channelsTv becomes [a, c, d], the pairs
     * are (0, a), (2, c), (3, d) and the order grows to [a, b, c, d].
     */
    public static ArrayList<Pair<Long, Channel>> getChannelListTv(){
        ArrayList<Pair<Long, Channel>> channelList = new ArrayList<>();
        // Taken before the order list grows, so appended channels get keys that continue after the
        // saved entries.
        int channelsOrderCount = MainActivity.channelsTvOrder.size();
        // With no order yet, the current channel sequence becomes the order and each key is the
        // channel's own index.
        if (MainActivity.channelsTvOrder.size() == 0) {
            for (int i = 0; i < MainActivity.channelsTv.size(); i++) {
                MainActivity.channelsTvOrder.add(MainActivity.channelsTv.get(i).content_id);
                channelList.add(new Pair(Long.valueOf(i), MainActivity.channelsTv.get(i)));
            }
        } else {
            // Matching works from a copy because channelsTv is cleared and refilled in order.
            // Removing each match from the copy means a channel is placed at most once, and
            // whatever remains afterwards is unmatched.
            ArrayList<Channel> channels = new ArrayList<>(MainActivity.channelsTv);
            MainActivity.channelsTv.clear();
            for (int i = 0; i < MainActivity.channelsTvOrder.size(); i++) {
                for (int j = 0; j < channels.size(); j++) {
                    // An id in the order with no matching channel adds nothing, but its index is
                    // still skipped in the keys.
                    if (MainActivity.channelsTvOrder.get(i).equals(channels.get(j).content_id)) {
                        MainActivity.channelsTv.add(channels.get(j));
                        channels.remove(channels.get(j));
                        channelList.add(new Pair(Long.valueOf(i), MainActivity.channelsTv.get(MainActivity.channelsTv.size() - 1)));
                        // Stops at the first channel with this id; another channel sharing the id
                        // stays in the copy and is handled as unmatched.
                        break;
                    }
                }
            }
            // Unmatched channels keep their previous relative order and go after the ordered ones.
            // Their ids are added to the order, so a later call finds them there.
            if (channels.size() != 0) {
                for (int i = 0; i < channels.size(); i++) {
                    MainActivity.channelsTv.add(channels.get(i));
                    MainActivity.channelsTvOrder.add(channels.get(i).content_id);
                    channelList.add(new Pair(Long.valueOf(i + channelsOrderCount), channels.get(i)));
                }
            }
        }
        return channelList;
    }

    /**
     * Same procedure as getChannelListTv, applied to channelsRadio and channelsRadioOrder.
     */
    public static ArrayList<Pair<Long, Channel>> getChannelListRadio(){
        ArrayList<Pair<Long, Channel>> channelList = new ArrayList<>();
        int channelsOrderCount = MainActivity.channelsRadioOrder.size();
        if (MainActivity.channelsRadioOrder.size() == 0) {
            for (int i = 0; i < MainActivity.channelsRadio.size(); i++) {
                MainActivity.channelsRadioOrder.add(MainActivity.channelsRadio.get(i).content_id);
                channelList.add(new Pair(Long.valueOf(i), MainActivity.channelsRadio.get(i)));
            }
        } else {
            ArrayList<Channel> channels = new ArrayList<>(MainActivity.channelsRadio);
            MainActivity.channelsRadio.clear();
            for (int i = 0; i < MainActivity.channelsRadioOrder.size(); i++) {
                for (int j = 0; j < channels.size(); j++) {
                    if (MainActivity.channelsRadioOrder.get(i).equals(channels.get(j).content_id)) {
                        MainActivity.channelsRadio.add(channels.get(j));
                        channels.remove(channels.get(j));
                        channelList.add(new Pair(Long.valueOf(i), MainActivity.channelsRadio.get(MainActivity.channelsRadio.size() - 1)));
                        break;
                    }
                }
            }
            if (channels.size() != 0) {
                for (int i = 0; i < channels.size(); i++) {
                    MainActivity.channelsRadio.add(channels.get(i));
                    MainActivity.channelsRadioOrder.add(channels.get(i).content_id);
                    channelList.add(new Pair(Long.valueOf(i + channelsOrderCount), channels.get(i)));
                }
            }
        }
        return channelList;
    }

    /**
     * Same procedure as getChannelListTv, applied to channelsCam and channelsCamOrder; both lists
     * are changed in place as a side effect.
     */
    public static ArrayList<Pair<Long, Channel>> getChannelListCam(){
        ArrayList<Pair<Long, Channel>> channelList = new ArrayList<>();
        int channelsOrderCount = MainActivity.channelsCamOrder.size();
        if (MainActivity.channelsCamOrder.size() == 0) {
            for (int i = 0; i < MainActivity.channelsCam.size(); i++) {
                MainActivity.channelsCamOrder.add(MainActivity.channelsCam.get(i).content_id);
                channelList.add(new Pair(Long.valueOf(i), MainActivity.channelsCam.get(i)));
            }
        } else {
            ArrayList<Channel> channels = new ArrayList<>(MainActivity.channelsCam);
            MainActivity.channelsCam.clear();
            for (int i = 0; i < MainActivity.channelsCamOrder.size(); i++) {
                for (int j = 0; j < channels.size(); j++) {
                    if (MainActivity.channelsCamOrder.get(i).equals(channels.get(j).content_id)) {
                        MainActivity.channelsCam.add(channels.get(j));
                        channels.remove(channels.get(j));
                        channelList.add(new Pair(Long.valueOf(i), MainActivity.channelsCam.get(MainActivity.channelsCam.size() - 1)));
                        break;
                    }
                }
            }
            if (channels.size() != 0) {
                for (int i = 0; i < channels.size(); i++) {
                    MainActivity.channelsCam.add(channels.get(i));
                    MainActivity.channelsCamOrder.add(channels.get(i).content_id);
                    // The key for leftover i is i plus the saved order length, which equals its
                    // new index in channelsCamOrder.
                    channelList.add(new Pair(Long.valueOf(i + channelsOrderCount), channels.get(i)));
                }
            }
        }
        return channelList;
    }
}
