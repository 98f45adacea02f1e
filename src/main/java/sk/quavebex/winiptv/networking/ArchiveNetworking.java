/*
 * Talks to the archive API with one AsyncTask per call. Each doInBackground builds a JSON request
 * naming a server "function" and sends it through the hosting MainActivity's request handler. Each
 * onPostExecute runs on the UI thread and writes the answer into public fields of the fragment it
 * was given. For BigArchiveFragment this is a drill-down: genres, then the items of the selected
 * genre, then seasons of the selected series, then episodes of the selected season. Each level
 * reads the selected-position indexes of the level above, so the lists must be loaded in that
 * order. Each level loads in pages, which later requests append to.
 */
package sk.quavebex.winiptv.networking;

import android.net.Uri;
import android.os.AsyncTask;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sk.quavebex.winiptv.MainActivity;
import sk.quavebex.winiptv.R;
import sk.quavebex.winiptv.data.Channel;
import sk.quavebex.winiptv.data.Constants;
import sk.quavebex.winiptv.data.Device;
import sk.quavebex.winiptv.data.GenreAdapter;
import sk.quavebex.winiptv.data.GenreFactory;
import sk.quavebex.winiptv.data.GenreItem;
import sk.quavebex.winiptv.data.GenreItemAdapter;
import sk.quavebex.winiptv.data.GenreItemFactory;
import sk.quavebex.winiptv.data.Programme;
import sk.quavebex.winiptv.fragments.BigArchiveFragment;
import sk.quavebex.winiptv.fragments.TVFragment;

/**
 * Communication with API from Archive fragment
 */
public class ArchiveNetworking {

    /**
     * Gets genre names and ids
     *
     * @param bigArchiveFragment instance of archive
     */
    public static void getGenres(final BigArchiveFragment bigArchiveFragment) {
        // Fields of the anonymous task carry the answer from the background thread to
        // onPostExecute; AsyncTask makes what doInBackground wrote visible on the UI thread.
        new AsyncTask<Void, Void, Void>() {

            JSONObject response = null;

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    JSONObject jsonRequest = new JSONObject();
                    jsonRequest.put("function", "ArchiveBrowserGenres");
                    // getActivity() is called on the background thread and cast to MainActivity,
                    // so the fragment must be attached to a MainActivity while the request is
                    // sent.
                    response = ((MainActivity) bigArchiveFragment.getActivity()).getRequestHandler().handleRequest(jsonRequest);
                } catch (JSONException | IOException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                if (response != null) {
                    try {
                        // The whole genre list is replaced by the parsed "genres" array. If that
                        // key is missing, the JSONException skips the adapter and flag lines, so
                        // genresPresent is left as it was.
                        bigArchiveFragment.genres = GenreFactory.fromJSON(response.getJSONArray("genres"));
                        bigArchiveFragment.genreAdapter = new GenreAdapter(bigArchiveFragment.getActivity(), bigArchiveFragment.genres);
                        bigArchiveFragment.genresList.setAdapter(bigArchiveFragment.genreAdapter);
                        bigArchiveFragment.genresPresent = true;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    ((MainActivity) bigArchiveFragment.getActivity()).showMessage(bigArchiveFragment.getString(R.string.message_archive_not_available));
                }

            }
        }.execute();
    }

    /**
     * Gets content based on selected genre
     *
     * @param offset             offset in response
     * @param bigArchiveFragment instance of archive
     */
    public static void getContentByGenre(final int offset, final BigArchiveFragment bigArchiveFragment) {
        new AsyncTask<Void, Void, Void>() {

            JSONObject responseJson = null;

            @Override
            protected Void doInBackground(Void... params) {

                try {
                    JSONObject requestJSONObject = new JSONObject();
                    requestJSONObject.put("function", "ArchiveBrowserMain");
                    requestJSONObject.put("limit", Constants.ARCHIVE_DOWNLOAD_LIMIT);
                    requestJSONObject.put("offset", offset);
                    JSONArray jsonArrayChannels = new JSONArray();
                    // Only channels whose archive flag is set contribute their content_id. If none
                    // qualify, an empty array is sent. The static channel list is read from the
                    // background thread.
                    for (Channel channel : MainActivity.channelsTv) {
                        if (channel.archive) {
                            jsonArrayChannels.put(channel.content_id);
                        }
                    }
                    requestJSONObject.put("channels", jsonArrayChannels);
                    // The genre id is taken from the entry at selectedGenrePosition, so getGenres
                    // must have filled genres and a genre must be selected before this call.
                    requestJSONObject.put("genre", bigArchiveFragment.genres.get(bigArchiveFragment.selectedGenrePosition).id);
                    responseJson = ((MainActivity) bigArchiveFragment.getActivity()).getRequestHandler().handleRequest(requestJSONObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                if (responseJson != null) {
                    try {
                        int totalCount = responseJson.getInt("total_count");

                        // A null genreItems list means this is the first page for the genre. The
                        // genre list is animated away, the main list is animated in, a new adapter
                        // is built and the presence flags are swapped. Later pages go to the else
                        // branch, which appends to the existing list and only refreshes
                        // genreItemAdapterMain.
                        if (bigArchiveFragment.genres.get(bigArchiveFragment.selectedGenrePosition).genreItems == null) {
                            bigArchiveFragment.animateListLeft(bigArchiveFragment.genresList, true, Constants.BIG_ARCHIVE_ANIMATION_SPEED);
                            bigArchiveFragment.animateListLeft(bigArchiveFragment.listBrowserMain, false, Constants.BIG_ARCHIVE_ANIMATION_SPEED);
                            bigArchiveFragment.genres.get(bigArchiveFragment.selectedGenrePosition).genreItems = GenreItemFactory.fromJSON(responseJson.getJSONArray("items"), null);
                            bigArchiveFragment.genreItemAdapterMain = new GenreItemAdapter(bigArchiveFragment.getActivity(), bigArchiveFragment.genres.get(bigArchiveFragment.selectedGenrePosition).genreItems);
                            bigArchiveFragment.listBrowserMain.setAdapter(bigArchiveFragment.genreItemAdapterMain);
                            bigArchiveFragment.mainListPresent = true;
                            bigArchiveFragment.genresPresent = false;
                            // The scroll listener is attached only after the first page, once the
                            // adapter it works with exists.
                            bigArchiveFragment.listBrowserMain.setOnScrollListener(bigArchiveFragment.mainScrollListener);
                        } else {
                            bigArchiveFragment.genres.get(bigArchiveFragment.selectedGenrePosition).addNewItems(GenreItemFactory.fromJSON(responseJson.getJSONArray("items"), null));
                            bigArchiveFragment.genreItemAdapterMain.notifyDataSetChanged();
                        }
                        // Paging ends when the number of collected items equals total_count. For
                        // example, with total_count 45 and pages of 20, the sizes go 20, 40 and
                        // then 45, and only the third answer sets hasAllItems.
                        if (totalCount == bigArchiveFragment.genres.get(bigArchiveFragment.selectedGenrePosition).genreItems.size()) {
                            bigArchiveFragment.genres.get(bigArchiveFragment.selectedGenrePosition).hasAllItems = true;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Cleared after every request, even a failed one or one whose parsing threw, so
                // scrolling can ask for the next page.
                bigArchiveFragment.downloadingItems = false;
            }
        }.execute();
    }

    /**
     * Gets seasons of selected series
     *
     * @param offset             offset in response
     * @param bigArchiveFragment instance of archive
     */
    public static void getContentForSeries(final int offset, final BigArchiveFragment bigArchiveFragment) {
        // Works like getContentByGenre one level deeper: it pages the seasons of the series
        // selected inside the selected genre.
        new AsyncTask<Void, Void, Void>() {

            JSONObject responseJson = null;

            @Override
            protected Void doInBackground(Void... params) {

                try {
                    JSONObject requestJSONObject = new JSONObject();
                    requestJSONObject.put("function", "ArchiveBrowserSeries");
                    requestJSONObject.put("limit", Constants.ARCHIVE_DOWNLOAD_LIMIT);
                    requestJSONObject.put("offset", offset);
                    JSONArray jsonArrayChannels = new JSONArray();
                    for (Channel channel : MainActivity.channelsTv) {
                        if (channel.archive) {
                            jsonArrayChannels.put(channel.content_id);
                        }
                    }
                    requestJSONObject.put("channels", jsonArrayChannels);

                    // The same channel filter and limit/offset paging are used, with results
                    // requested in "episode_desc" order for the series id at
                    // selectedSeriesPosition.
                    requestJSONObject.put("sort", "episode_desc");
                    requestJSONObject.put("series", bigArchiveFragment.genres.get(bigArchiveFragment.selectedGenrePosition).genreItems.get(bigArchiveFragment.selectedSeriesPosition).seriesId);
                    responseJson = ((MainActivity) bigArchiveFragment.getActivity()).getRequestHandler().handleRequest(requestJSONObject);
                } catch (JSONException | IOException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                if (responseJson != null) {
                    try {
                        int totalCount = responseJson.getInt("total_count");

                        // A null seasons list marks the first page. The main list is animated out
                        // and the series list in, and the presence flag moves from the main list
                        // to the series list.
                        if (bigArchiveFragment.genres.get(bigArchiveFragment.selectedGenrePosition).genreItems.get(bigArchiveFragment.selectedSeriesPosition).seasons == null) {
                            bigArchiveFragment.animateListLeft(bigArchiveFragment.listBrowserMain, true, Constants.BIG_ARCHIVE_ANIMATION_SPEED);
                            bigArchiveFragment.animateListLeft(bigArchiveFragment.listBrowserSeries, false, Constants.BIG_ARCHIVE_ANIMATION_SPEED);
                            // The series title is passed as the factory's second argument, whereas
                            // the genre-level and season-level calls pass null there.
                            bigArchiveFragment.genres.get(bigArchiveFragment.selectedGenrePosition).genreItems.get(bigArchiveFragment.selectedSeriesPosition).seasons = GenreItemFactory.fromJSON(responseJson.getJSONArray("items"), bigArchiveFragment.genres.get(bigArchiveFragment.selectedGenrePosition).genreItems.get(bigArchiveFragment.selectedSeriesPosition).title);
                            bigArchiveFragment.genreItemAdapterSeries = new GenreItemAdapter(bigArchiveFragment.getActivity(), bigArchiveFragment.genres.get(bigArchiveFragment.selectedGenrePosition).genreItems.get(bigArchiveFragment.selectedSeriesPosition).seasons);
                            bigArchiveFragment.listBrowserSeries.setAdapter(bigArchiveFragment.genreItemAdapterSeries);
                            bigArchiveFragment.mainListPresent = false;
                            bigArchiveFragment.seriesListPresent = true;
                            bigArchiveFragment.listBrowserSeries.setOnScrollListener(bigArchiveFragment.seriesScrollListener);
                        } else {
                            bigArchiveFragment.genres.get(bigArchiveFragment.selectedGenrePosition).genreItems.get(bigArchiveFragment.selectedSeriesPosition).addNewSeasons(GenreItemFactory.fromJSON(responseJson.getJSONArray("items"), bigArchiveFragment.genres.get(bigArchiveFragment.selectedGenrePosition).genreItems.get(bigArchiveFragment.selectedSeriesPosition).title));
                            bigArchiveFragment.genreItemAdapterSeries.notifyDataSetChanged();
                        }

                        // hasAllSeasons is set once the accumulated season count equals
                        // total_count, using the same exact-equality rule as the genre level.
                        if (totalCount == bigArchiveFragment.genres.get(bigArchiveFragment.selectedGenrePosition).genreItems.get(bigArchiveFragment.selectedSeriesPosition).seasons.size()) {
                            bigArchiveFragment.genres.get(bigArchiveFragment.selectedGenrePosition).genreItems.get(bigArchiveFragment.selectedSeriesPosition).hasAllSeasons = true;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                bigArchiveFragment.downloadingItems = false;
            }
        }.execute();
    }

    /**
     * Gets episodes of selected season
     *
     * @param offset             offset in response
     * @param bigArchiveFragment instance of archive
     */
    public static void getContentForSeason(final int offset, final BigArchiveFragment bigArchiveFragment) {
        // Pages the episodes of the season selected inside the selected series, so
        // selectedGenrePosition, selectedSeriesPosition and selectedSeasonPosition must all point
        // at loaded entries.
        new AsyncTask<Void, Void, Void>() {

            JSONObject responseJson = null;

            @Override
            protected Void doInBackground(Void... params) {

                try {
                    JSONObject requestJSONObject = new JSONObject();
                    requestJSONObject.put("function", "ArchiveBrowserSeason");
                    requestJSONObject.put("limit", Constants.ARCHIVE_DOWNLOAD_LIMIT);
                    requestJSONObject.put("offset", offset);
                    JSONArray jsonArrayChannels = new JSONArray();
                    for (Channel channel : MainActivity.channelsTv) {
                        if (channel.archive) {
                            jsonArrayChannels.put(channel.content_id);
                        }
                    }
                    requestJSONObject.put("channels", jsonArrayChannels);
                    requestJSONObject.put("sort", "episode_desc");
                    requestJSONObject.put("series", bigArchiveFragment.genres.get(bigArchiveFragment.selectedGenrePosition).genreItems.get(bigArchiveFragment.selectedSeriesPosition).seriesId);
                    // Both the series id and the season's seasonNumber are sent, so the server
                    // filters by both.
                    requestJSONObject.put("season", bigArchiveFragment.genres.get(bigArchiveFragment.selectedGenrePosition).genreItems.get(bigArchiveFragment.selectedSeriesPosition).seasons.get(bigArchiveFragment.selectedSeasonPosition).seasonNumber);
                    responseJson = ((MainActivity) bigArchiveFragment.getActivity()).getRequestHandler().handleRequest(requestJSONObject);

                } catch (JSONException | IOException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                if (responseJson != null) {
                    try {
                        int totalCount = responseJson.getInt("total_count");

                        // A null programmes list on the season marks the first page. The series
                        // list is animated out and the season list in, and seasonListPresent
                        // replaces seriesListPresent.
                        if (bigArchiveFragment.genres.get(bigArchiveFragment.selectedGenrePosition).genreItems.get(bigArchiveFragment.selectedSeriesPosition).seasons.get(bigArchiveFragment.selectedSeasonPosition).programmes == null) {
                            bigArchiveFragment.animateListLeft(bigArchiveFragment.listBrowserSeries, true, Constants.BIG_ARCHIVE_ANIMATION_SPEED);
                            bigArchiveFragment.animateListLeft(bigArchiveFragment.listBrowserSeasons, false, Constants.BIG_ARCHIVE_ANIMATION_SPEED);
                            bigArchiveFragment.genres.get(bigArchiveFragment.selectedGenrePosition).genreItems.get(bigArchiveFragment.selectedSeriesPosition).seasons.get(bigArchiveFragment.selectedSeasonPosition).programmes = GenreItemFactory.fromJSON(responseJson.getJSONArray("items"), null);
                            bigArchiveFragment.genreItemAdapterSeason = new GenreItemAdapter(bigArchiveFragment.getActivity(), bigArchiveFragment.genres.get(bigArchiveFragment.selectedGenrePosition).genreItems.get(bigArchiveFragment.selectedSeriesPosition).seasons.get(bigArchiveFragment.selectedSeasonPosition).programmes);
                            bigArchiveFragment.listBrowserSeasons.setAdapter(bigArchiveFragment.genreItemAdapterSeason);
                            bigArchiveFragment.seriesListPresent = false;
                            bigArchiveFragment.seasonListPresent = true;
                            bigArchiveFragment.listBrowserSeasons.setOnScrollListener(bigArchiveFragment.seasonScrollListener);
                        } else {
                            bigArchiveFragment.genres.get(bigArchiveFragment.selectedGenrePosition).genreItems.get(bigArchiveFragment.selectedSeriesPosition).seasons.get(bigArchiveFragment.selectedSeasonPosition).addNewProgrammes(GenreItemFactory.fromJSON(responseJson.getJSONArray("items"), null));
                            bigArchiveFragment.genreItemAdapterSeason.notifyDataSetChanged();
                        }

                        // hasAllProgrammes is set when the collected episode count reaches
                        // total_count exactly.
                        if (totalCount == bigArchiveFragment.genres.get(bigArchiveFragment.selectedGenrePosition).genreItems.get(bigArchiveFragment.selectedSeriesPosition).seasons.get(bigArchiveFragment.selectedSeasonPosition).programmes.size()) {
                            bigArchiveFragment.genres.get(bigArchiveFragment.selectedGenrePosition).genreItems.get(bigArchiveFragment.selectedSeriesPosition).seasons.get(bigArchiveFragment.selectedSeasonPosition).hasAllProgrammes = true;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                bigArchiveFragment.downloadingItems = false;
            }
        }.execute();
    }

    /**
     * Gets stream of archive content
     *
     * @param genreItem          instance of archive item
     * @param bigArchiveFragment instance of archive
     */
    public static void getContentArchive(final GenreItem genreItem, final BigArchiveFragment bigArchiveFragment) {
        // Asks the server for a playable archive stream covering the item's start and stop times
        // on its channel, then sets up the fragment's player with the answer.
        new AsyncTask<Void, Void, Void>() {

            JSONObject response = null;

            @Override
            protected Void doInBackground(Void... params) {
                JSONObject jsonObject = new JSONObject();
                try {
                    SimpleDateFormat sdf = new SimpleDateFormat(Constants.API_DATE_FORMAT, Locale.getDefault());
                    jsonObject.put("function", "GetContentArchive");
                    jsonObject.put("channel_id", genreItem.channel_id);
                    // Both times are formatted with the API date pattern in the device locale, the
                    // same format used for EPG requests.
                    jsonObject.put("from", sdf.format(genreItem.start));
                    jsonObject.put("to", sdf.format(genreItem.stop));
                    jsonObject.put("device", Device.getDevice(bigArchiveFragment.getContext()));

                    response = ((MainActivity) bigArchiveFragment.getActivity()).getRequestHandler().handleRequest(jsonObject);
                } catch (JSONException | IOException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                if (response != null) {
                    try {
                        // The state is reset for a fresh playback before the stream address is
                        // stored.
                        bigArchiveFragment.firstStart = true;
                        bigArchiveFragment.isPaused = false;
                        // Spaces in the returned stream address are replaced with %20 before
                        // parsing. For example, "a b.m3u8" becomes "a%20b.m3u8".
                        bigArchiveFragment.contentUri = Uri.parse(response.getString("stream").replace(" ", "%20"));
                        String fromPlay = response.getString("from_play");
                        String toPlay = response.getString("to_play");
                        String from = response.getString("from_epg");
                        // The old player is released only after the new contentUri is set, and
                        // preparePlayer runs last, after the dates and labels are ready. A JSON or
                        // date parse failure after this line leaves the player released and not
                        // prepared.
                        bigArchiveFragment.releasePlayer();
                        bigArchiveFragment.actualProgrammeTextView.setText(genreItem.title);
                        bigArchiveFragment.showControls();

                        // The three times are parsed with the fragment's inputFormat. The start
                        // and end labels are rewritten with outputFormat, from from_play and
                        // to_play.
                        bigArchiveFragment.fromPlayDate = bigArchiveFragment.inputFormat.parse(fromPlay);
                        Date toPlayDate = bigArchiveFragment.inputFormat.parse(toPlay);
                        Date fromDate = bigArchiveFragment.inputFormat.parse(from);
                        bigArchiveFragment.actualEndTextView.setText(bigArchiveFragment.outputFormat.format(toPlayDate));
                        bigArchiveFragment.actualStartTextView.setText(bigArchiveFragment.outputFormat.format(bigArchiveFragment.fromPlayDate));
                        // fromStart is the gap in milliseconds from the playable start to the EPG
                        // start. For example, from_play 20:55:00 and from_epg 21:00:00 give
                        // 300000.
                        bigArchiveFragment.fromStart = fromDate.getTime() - bigArchiveFragment.fromPlayDate.getTime();
                        bigArchiveFragment.preparePlayer();
                    } catch (JSONException | ParseException e) {
                        // The null-response path has no else branch, so a failed request shows no
                        // message here.
                        e.printStackTrace();
                    }
                }
            }
        }.execute();
    }

    /**
     * Gets stream of archive content
     *
     * @param programme instance of archive programme
     * @param tvFragment instance of TV fragment
     */
    public static void getContentArchive(final Programme programme, final TVFragment tvFragment) {
        // Requests an archive stream for a programme on the TV fragment's current channel and
        // hands the answer to setArchiveLayout.
        new AsyncTask<Void, Void, Void>() {

            private JSONObject response;
            private Channel channel;

            @Override
            protected Void doInBackground(Void... params) {
                JSONObject jsonObject = new JSONObject();

                // The channel is read at request time from channelPosition, and kept for the
                // answer.
                channel = tvFragment.channels.get(tvFragment.channelPosition);
                SimpleDateFormat sdf = new SimpleDateFormat(Constants.API_DATE_FORMAT, Locale.getDefault());
                try {
                    jsonObject.put("function", "GetContentArchive");
                    jsonObject.put("channel_id", channel.content_id);
                    jsonObject.put("from", sdf.format(programme.start));
                    jsonObject.put("to", sdf.format(programme.stop));
                    // The device description comes from Device.getDevice with the fragment's
                    // context, as in the archive-item overload.
                    jsonObject.put("device", Device.getDevice(tvFragment.getContext()));

                    response = ((MainActivity) tvFragment.getActivity()).getRequestHandler().handleRequest(jsonObject);
                } catch (JSONException | IOException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                if (response != null) {
                    try {
                        // setArchiveLayout receives the channel captured in doInBackground, not
                        // one read again now. Its JSON or parse failures are only printed.
                        tvFragment.setArchiveLayout(channel, programme, response);
                    } catch (JSONException | ParseException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.execute();
    }
}
