/*
 * Runs the startup chain that registers the device, loads its settings, downloads the tv, radio
 * and cam channel lists and the current programmes, and keeps those programmes up to date with
 * timers. Each step is an AsyncTask whose onPostExecute starts the next step only on success:
 * register, getSetting, getChannels for "tv", "radio" and "cam" in turn, then getActualEpg. A
 * failed step ends the chain. Results are stored in static fields on MainActivity (channel lists,
 * order lists and list adapters), which the UI reads. getActualEpg schedules one
 * GetActualTimerTask per channel on the activity's shared actualTimer. Each task runs when its
 * programme ends, fetches that channel's new programme and schedules its own successor. One-off
 * requests fetch the user's device list and switch another device's channel.
 */
package sk.quavebex.winiptv.networking;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.util.Pair;
import android.widget.Toast;

import com.google.android.exoplayer.io.RequestHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sk.quavebex.winiptv.MainActivity;
import sk.quavebex.winiptv.R;
import sk.quavebex.winiptv.data.Channel;
import sk.quavebex.winiptv.data.ChannelFactory;
import sk.quavebex.winiptv.data.ChannelListAdapter;
import sk.quavebex.winiptv.data.Constants;
import sk.quavebex.winiptv.data.Device;
import sk.quavebex.winiptv.data.Programme;
import sk.quavebex.winiptv.data.ProgrammeFactory;
import sk.quavebex.winiptv.dialogs.DeviceListDialog;
import sk.quavebex.winiptv.fragments.TVFragment;
import sk.quavebex.winiptv.utils.ChannelUtils;

public class TvNetworking {

    public static void register(final MainActivity activity) {
        // Registration uses its own handler built from Constants.LOGIN instead of the activity's
        // handler.
        final RequestHandler requestHandler = new RequestHandler(activity.apiIp, Constants.LOGIN, "REGISTER_PASSWORD_PLACEHOLDER", activity);
        new AsyncTask<Void, Void, Void>() {
            private JSONObject response = null;

            @Override
            protected Void doInBackground(Void... params) {
                JSONObject request = new JSONObject();
                try {
                    request.put("function", "Register");
                    // The device id is sent as the username, so each device registers under its
                    // own name.
                    request.put("username", Device.getDeviceId(activity.getBaseContext()));
                    request.put("device", Device.getDevice(activity.getBaseContext()));
                    response = requestHandler.handleRequest(request);
                } catch (JSONException | IOException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // On success PREF_REGISTERED is saved and the chain continues with getSetting. On
                // failure the progress bar is hidden and the error is shown, which ends the chain.
                if (response != null) {
                    // Remember that this device is already registered
                    activity.getPreferences(Context.MODE_PRIVATE).edit().putBoolean(Constants.PREF_REGISTERED, true).apply();
                    getSetting(activity);
                } else {
                    activity.channelFragment.hideProgressBar();
                    activity.showMessage(activity.getString(R.string.message_fail_connect));
                }
            }
        }.execute();


    }

    /**
     * Obtain information about settings of this device
     *
     * @param activity activity from which is called
     */
    public static void getSetting(final MainActivity activity) {
        // The result is true only when a non-null answer arrives. Exceptions and a null answer
        // both give false.
        new AsyncTask<Void, Void, Boolean>() {
            JSONObject response = null;

            @Override
            protected Boolean doInBackground(Void... params) {
                JSONObject request = new JSONObject();
                try {
                    request.put("function", "MwGetSettings");
                    request.put("mac_address", Device.getDeviceId(activity.getBaseContext()));
                    // The handler supplies the local IP address, and the same handler then sends
                    // the request below.
                    request.put("ip_address", activity.getRequestHandler().getLocalIpAddress());
                    request.put("device", Device.getDevice(activity.getBaseContext()));

                    response = activity.getRequestHandler().handleRequest(request);
                    if (response != null) {
                        return true;
                    }
                } catch (JSONException | IOException e) {
                    e.printStackTrace();
                }

                return false;
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                super.onPostExecute(aBoolean);
                if (aBoolean) {
                    // Success marks the activity as registered and saves PREF_MAXIM_REG, then
                    // starts the channel download with the tv list.
                    activity.registered = true;
                    activity.getPreferences(Context.MODE_PRIVATE).edit().putBoolean(Constants.PREF_MAXIM_REG, true).apply();
                    getChannels("tv", activity);
                } else {
                    activity.channelFragment.hideProgressBar();
                    activity.showMessage(activity.getString(R.string.message_fail_connect));
                }
            }
        }.execute();

    }

    /**
     * Obtain list of channels from server
     *
     * @param type     what type of channels want to get (tv/cam/radio)
     * @param activity activity from which is called
     */

    public static void getChannels(final String type, final MainActivity activity) {
        // Each call fetches one type in a single page: offset 0 and limit 1000, so at most 1000
        // channels of that type are requested.
        new AsyncTask<Void, Void, Boolean>() {
            JSONObject response = null;

            @Override
            protected Boolean doInBackground(Void... voids) {
                try {
                    JSONObject request = new JSONObject();
                    request.put("function", "ChannelList");
                    request.put("limit", 1000);
                    request.put("offset", 0);
                    request.put("type", type);

                    response = activity.getRequestHandler().handleRequest(request);
                    if (response != null) {
                        return true;
                    }
                } catch (JSONException ignored) {

                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Both a thrown exception and a null answer end here. onPostExecute then does
                // nothing, so no later type is fetched and no message is shown.
                return false;
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                super.onPostExecute(aBoolean);

                if (aBoolean) {

                    try {
                        // tvFragment receives the list that channelsTv refers to at this moment,
                        // before any reassignment in the switch below.
                        if (activity.isTablet) {
                            activity.tvFragment.channels = MainActivity.channelsTv;
                        }
                        switch (type) {
                            case "tv":
                                // The tv case replaces the list, makes sure an order list exists,
                                // rebuilds the adapter from ChannelUtils' ordered pairs, and then
                                // requests radio.
                                MainActivity.channelsTv = ChannelFactory.fromJSON(response.getJSONArray("channels"));
                                // The order list is created only when it is null, so an existing
                                // order survives a reload.
                                if (MainActivity.channelsTvOrder == null) {
                                    MainActivity.channelsTvOrder = new ArrayList<>();
                                }
                                ArrayList<Pair<Long, Channel>> channelListTv = ChannelUtils.getChannelListTv();
                                MainActivity.tvListAdapter = new ChannelListAdapter(channelListTv, R.layout.item_channel_big, R.id.edit_imageView, false);

                                // Chaining from here keeps the three requests sequential, so radio
                                // is fetched only after tv has succeeded.
                                getChannels("radio", activity);
                                break;

                            case "radio":
                                MainActivity.channelsRadio = ChannelFactory.fromJSON(response.getJSONArray("channels"));
                                if (MainActivity.channelsRadioOrder == null) {
                                    MainActivity.channelsRadioOrder = new ArrayList<>();
                                }
                                ArrayList<Pair<Long, Channel>> channelListRadio = ChannelUtils.getChannelListRadio();
                                MainActivity.radioListAdapter = new ChannelListAdapter(channelListRadio, R.layout.item_channel_big, R.id.edit_imageView, false);

                                // Cam is requested only after radio has been stored.
                                getChannels("cam", activity);
                                break;

                            case "cam":
                                MainActivity.channelsCam = ChannelFactory.fromJSON(response.getJSONArray("channels"));
                                if (MainActivity.channelsCamOrder == null) {
                                    MainActivity.channelsCamOrder = new ArrayList<>();
                                }
                                ArrayList<Pair<Long, Channel>> channelListCam = ChannelUtils.getChannelListCam();
                                MainActivity.camListAdapter = new ChannelListAdapter(channelListCam, R.layout.item_channel_big, R.id.edit_imageView, false);

                                // Cam is the last type: the channel list view is set up, then the
                                // current programmes for the tv channels are requested.
                                activity.channelFragment.setupList();
                                getActualEpg(activity);
                                break;
                        }

                    } catch (JSONException e) {
                        // A missing "channels" array stops the chain at this type; lists already
                        // stored stay in place.
                        e.printStackTrace();
                    }

                }
            }
        }.execute();
    }

    /**
     * Obtain actual programmes for channels in tv list.
     *
     * @param activity on which we are working
     */
    private static void getActualEpg(final MainActivity activity) {
        // Sends one ActualEpg request listing every tv channel's content_id, rather than one
        // request per channel.
        new AsyncTask<Void, Void, Void>() {
            JSONObject response = null;

            @Override
            protected Void doInBackground(Void... params) {
                JSONObject requestJSON = new JSONObject();

                try {
                    requestJSON.put("function", "ActualEpg");

                    JSONArray jsonArray = new JSONArray();
                    // channelsTv was set by the tv step of getChannels before this task was
                    // started.
                    for (Channel channel : MainActivity.channelsTv) {
                        jsonArray.put(channel.content_id);
                    }

                    requestJSON.put("channels", jsonArray);
                    requestJSON.put("next", 0);
                    requestJSON.put("programme_desc", "all");
                    requestJSON.put("device", Device.getDevice(activity.getBaseContext()));
                    try {
                        response = activity.getRequestHandler().handleRequest(requestJSON);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (response != null) {
                    // Create the timer for refreshing actual programmes if needed
                    if (activity.actualTimer == null) {
                        // The timer is created once and shared by later calls and by every
                        // GetActualTimerTask.
                        activity.actualTimer = new Timer();
                    }
                    // Get EPG from response and refresh data. Also set timer to change actual programme in time.
                    try {
                        // A JSONException partway through stops updating the remaining channels.
                        // Channels already handled keep their new programme, but the adapter is
                        // not notified.
                        for (Channel channel : MainActivity.channelsTv) {
                            // actualFromJSON picks this channel's entry by content_id. A null
                            // result leaves the channel without a timer and leaves its EPG
                            // fragment unchanged.
                            channel.actual = ProgrammeFactory.actualFromJSON(response, channel.content_id);
                            if (channel.actual != null) {
                                // The task runs at the programme's stop time; for example, a
                                // programme ending at 20:00 triggers a refresh for that channel at
                                // 20:00.
                                activity.actualTimer.schedule(new GetActualTimerTask(channel, activity), channel.actual.stop);
                                // The first EPG fragment is given the same Programme object, so it
                                // shows the same current programme as the list.
                                channel.epgFragments.get(0).actual = channel.actual;
                            }
                        }
                        MainActivity.tvListAdapter.notifyDataSetChanged();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Failure only shows a toast; the channel lists already loaded stay in use.
                    Toast.makeText(activity, activity.getString(R.string.toast_fail_load), Toast.LENGTH_LONG).show();
                }
            }
        }.execute();

    }

    /**
     * TimerTask that will get actual programme for one channel.
     */
    private static class GetActualTimerTask extends TimerTask {

        /**
         * Used for the request handler, the shared timer and the UI thread.
         */
        private MainActivity activity;
        /**
         * The single channel this task refreshes; the task updates its actual, isActualEqual and
         * first EPG fragment.
         */
        private Channel channel;

        GetActualTimerTask(Channel channel, MainActivity activity) {
            this.activity = activity;
            this.channel = channel;
        }

        @Override
        public void run() {
            // java.util.Timer runs every task on one thread. The network call therefore runs on a
            // new thread, so a slow request does not delay other channels' tasks.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    JSONObject requestJSON = new JSONObject();

                    try {
                        requestJSON.put("function", "ActualEpg");

                        JSONArray jsonArray = new JSONArray();
                        jsonArray.put(channel.content_id);

                        requestJSON.put("channels", jsonArray);
                        requestJSON.put("next", 0);
                        requestJSON.put("programme_desc", "all");
                        requestJSON.put("device", Device.getDevice(activity.getBaseContext()));
                        try {
                            JSONObject responseObject = activity.getRequestHandler().handleRequest(requestJSON);
                            // A refused request (null) leaves the current programme as it is.
                            Programme actual = responseObject == null ? null : ProgrammeFactory.actualFromJSON(responseObject, channel.content_id);
                            if (actual != null) {
                                // An unchanged start time means the server still reports the
                                // programme that should have ended.
                                if (channel.actual.start.getTime() == actual.start.getTime()) {
                                    // Programme has not changed yet: retry shortly after, then at a random later time
                                    Date newEndTime;
                                    // The first unchanged answer retries 5 seconds after the
                                    // stored stop time; since this task ran at about that time,
                                    // the retry is about 5 seconds away. Later unchanged answers
                                    // retry 10 to 29 minutes from now: (int)(20 * random) gives 0
                                    // to 19, plus 10. For example, random 0.5 gives 20 minutes.
                                    if (!channel.isActualEqual) {
                                        channel.isActualEqual = true;
                                        newEndTime = new Date(channel.actual.stop.getTime() + 1000 * 5);
                                    } else {
                                        int minutes = (int) (20 * Math.random()) + 10;
                                        newEndTime = new Date(Calendar.getInstance().getTimeInMillis() + minutes * 60 * 1000);
                                    }
                                    // When the activity has no timer, no further refresh is
                                    // scheduled for this channel.
                                    if (activity.actualTimer != null) {
                                        activity.actualTimer.schedule(createActualTimerTask(channel, activity), newEndTime);
                                    }
                                    // Returning skips the UI refresh, since nothing has changed.
                                    return;
                                } else {
                                    // The flag is reset so that the next unchanged answer again
                                    // gets the quick 5-second retry.
                                    channel.isActualEqual = false;
                                    channel.actual = actual;
                                    if (activity.actualTimer != null) {
                                        // Each task schedules a new task at the new programme's
                                        // stop time, which keeps the refresh cycle going.
                                        activity.actualTimer.schedule(createActualTimerTask(channel, activity), channel.actual.stop);
                                    }
                                }
                            }

                            // Also reached when no programme came back. channel.actual is then
                            // unchanged and no further task is scheduled for this channel.
                            channel.epgFragments.get(0).actual = channel.actual;
                            // The adapter and the player fragment may only be changed on the UI
                            // thread.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    MainActivity.tvListAdapter.notifyDataSetChanged();
                                    if (activity.tvFragmentPresent) {
                                        // The player's programme display is refreshed only when
                                        // the channel being played, matched by content_id, is the
                                        // one this task updated.
                                        Channel activeChannel = MainActivity.channelsTv.get(activity.tvFragment.channelPosition);
                                        if (activeChannel.content_id.equals(channel.content_id)) {
                                            activity.tvFragment.refreshActual();
                                        }
                                    }
                                }
                            });


                        } catch (IOException | JSONException e) {
                            e.printStackTrace();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    /**
     * A TimerTask cannot be scheduled twice, so each retry or successor needs a new instance.
     */
    public static GetActualTimerTask createActualTimerTask(Channel channel, MainActivity activity) {
        return new GetActualTimerTask(channel, activity);
    }

    /**
     * Asks for this user's devices of type "stb". On success it opens DeviceListDialog with the
     * raw answer; on failure nothing is shown.
     */
    public static void getMyDeviceList(final TVFragment fragment) {
        new AsyncTask<Void, Void, Void>() {
            JSONObject response;

            @Override
            protected Void doInBackground(Void... voids) {
                JSONObject request = new JSONObject();
                try {
                    request.put("function", "MwGetMyDeviceList");
                    request.put("device_type", "stb");
                    request.put("device", Device.getDevice(fragment.getContext()));

                    response = ((MainActivity) fragment.getActivity()).getRequestHandler().handleRequest(request);
                } catch (JSONException | IOException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (response != null) {
                    DeviceListDialog deviceListDialog = new DeviceListDialog(fragment.getContext(), (MainActivity) fragment.getActivity(), response);
                    deviceListDialog.show();
                }
            }
        }.execute();
    }

    /**
     * Asks the server to switch the given device to the content currently playing in tvFragment.
     */
    public static void switchChannel(final Device device, final MainActivity activity) {
        new AsyncTask<Void, Void, Void>() {
            JSONObject response;

            @Override
            protected Void doInBackground(Void... voids) {
                JSONObject request = new JSONObject();
                // The content id is read from tvFragment when the background task runs, not when
                // switchChannel is called.
                String contentId = activity.tvFragment.getIdContent();
                try {
                    request.put("function", "MwSwitchChannel");
                    request.put("id_content", contentId);
                    request.put("switch_device_id", device.getId());
                    request.put("device", Device.getDevice(activity.getBaseContext()));
                    response = activity.getRequestHandler().handleRequest(request);
                } catch (JSONException | IOException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (response != null) {
                    try {
                        // The server's stb_status text is shown as it arrives; a missing key shows
                        // nothing.
                        Toast.makeText(activity.getBaseContext(), response.getJSONObject("device_data").getString("stb_status"), Toast.LENGTH_SHORT).show();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.execute();
    }


}
