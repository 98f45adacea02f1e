package sk.quavebex.winiptv.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import sk.quavebex.winiptv.MainActivity;
import sk.quavebex.winiptv.R;
import sk.quavebex.winiptv.data.Constants;
import sk.quavebex.winiptv.data.Programme;
import sk.quavebex.winiptv.data.ProgrammeAdapter;
import sk.quavebex.winiptv.data.ProgrammeFactory;

/**
 * {@link Fragment} for displaying archived {@link Programme}s.
 */
public class SmallArchiveFragment extends Fragment {

    /**
     * Currently playing {@link Programme}.
     */
    public Programme actual;

    /**
     * Chosen {@link Date}.
     */
    public Date date;

    /**
     * {@link String} representation of channel ID.
     */
    public String channelID;

    /**
     * {@link ArrayList} of {@link Programme}.
     */
    public ArrayList<Programme> archive = null;

    /**
     * Day offset from today used for the archive request.
     */
    public int minusDays;

    /**
     * Listener notified when an archive {@link Programme} is clicked.
     */
    public ListViewOnClickListener mListener;

    /**
     * {@link ListView} attribute of {@link Programme}s.
     */
    private ListView programmeList;

    /**
     * {@link ProgressBar} attribute.
     */
    private ProgressBar progressBar;

    /**
     * {@link EPGAsyncTask} attribute.
     */
    private EPGAsyncTask epgAsyncTask;

    /**
     * Callback for clicks on archive {@link Programme}s.
     */
    public interface ListViewOnClickListener {
        /**
         * minusDays comes with the position so the listener knows which day's list the position
         * belongs to.
         */
        void onClick(int position, int minusDays);
    }

    /**
     * Creates view for {@link Fragment} and sets {@code programmeList} on click listener.
     *
     * @param inflater           {@link LayoutInflater} for inflating custom {@link Fragment} view.
     * @param container          {@link ViewGroup} container for {@link Fragment}.
     * @param savedInstanceState {@link Bundle} Last application state.
     * @return Return view of {@link Fragment}.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_small_epg, container, false);
        programmeList = (ListView) rootView.findViewById(R.id.channel_epg_listView);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);

        // A list kept from an earlier view is reused without a new request; otherwise it is
        // downloaded.
        if (archive != null) {
            ProgrammeAdapter adapter = new ProgrammeAdapter(getActivity(), archive);
            programmeList.setAdapter(adapter);
            scrollList();
        } else {
            epgAsyncTask = new EPGAsyncTask();
            epgAsyncTask.execute();
        }

        programmeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // mListener must be set before the first click.
                mListener.onClick(position, minusDays);
            }
        });
        return rootView;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels with interruption so a pending request does not outlive the stopped fragment.
        if (epgAsyncTask != null && epgAsyncTask.isRunning) {
            epgAsyncTask.cancel(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A request that onStop cancelled before it ended is made again.
        if (archive == null && epgAsyncTask.isCancelled()) {
            epgAsyncTask = new EPGAsyncTask();
            epgAsyncTask.execute();
        }
    }

    /**
     * Creates {@link String} representation of {@link Date}.
     *
     * @param plusDays Plus days from today.
     * @return {@link String} Date path.
     */
    public String createRequestDate(int plusDays) {
        // Midnight local time, shifted by whole days, so -1 gives the start of yesterday. The
        // result has the form yyyy-MM-ddT00:00:00 followed by the zone offset, such as +0100.
        Calendar date = Calendar.getInstance();
        date.set(Calendar.HOUR_OF_DAY, 0);
        date.set(Calendar.MINUTE, 0);
        date.set(Calendar.SECOND, 0);
        date.set(Calendar.MILLISECOND, 0);

        date.add(Calendar.DATE, plusDays);
        SimpleDateFormat requestDateFormat = new SimpleDateFormat(Constants.API_DATE_FORMAT, Locale.getDefault());
        return requestDateFormat.format(date.getTime());
    }

    /**
     * Scroll {@code actual} programme in list view.
     */
    public void scrollList() {
        // archive must not be null here. Items match by start time; with no break the last match
        // is selected, and nothing is selected when actual is null.
        for (int i = 0; i < archive.size(); i++) {
            Programme programme = archive.get(i);
            if (actual != null && programme.start.getTime() == actual.start.getTime()) {
                programmeList.setSelection(i);
            }
        }
    }

    /**
     * Stands for asynchronous downloading of {@link sk.quavebex.winiptv.data.Programme} list from API server.
     */
    public class EPGAsyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * {@link org.json.JSONObject} attribute for request data.
         */
        JSONObject requestJSON = new JSONObject();

        /**
         * {@link org.json.JSONObject} attribute for response data.
         */
        JSONObject response = null;

        /**
         * Checks if {@link AsyncTask} is running.
         */
        public boolean isRunning = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
            isRunning = true;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // Runs off the UI thread. JSON or IO errors end in false, which onPostExecute reports.
            try {
                requestJSON.put("function", "ArchiveChannelEpg");
                requestJSON.put("channel_id", channelID);

                // One full day: from the chosen midnight to the next one.
                requestJSON.put("from", createRequestDate(minusDays));
                requestJSON.put("to", createRequestDate(minusDays + 1));

                try {
                    response = ((MainActivity) getActivity()).getRequestHandler().handleRequest(requestJSON);

                    // true only when a response came back.
                    if (response != null) {
                        return true;
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            progressBar.setVisibility(View.GONE);
            isRunning = false;

            if (aBoolean) {
                // Kept in archive so a rebuilt view can show it without a new request; a null
                // result leaves the list as it was.
                archive = ProgrammeFactory.fromJSON(response);
                if (archive != null) {
                    ProgrammeAdapter adapter = new ProgrammeAdapter(getActivity(), archive);
                    programmeList.setAdapter(adapter);
                    scrollList();
                }
            } else {
                Toast.makeText(getActivity(), R.string.message_fail_connect, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
