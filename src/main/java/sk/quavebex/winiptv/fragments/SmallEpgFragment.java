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
 * EPG fragment of one channel and day
 */
public class SmallEpgFragment extends Fragment {

    /**
     * Set by the creator before the view is built; sent as channel_id in the EPG request.
     */
    public String channelID;
    private ListView programmeList;
    private ProgrammeAdapter adapter;
    private ProgressBar progressBar;
    public Programme actual;
    public int plusDays;
    public Date date;
    private EPGAsyncTask epgAsyncTask;

    /**
     * Null until a request succeeds. onCreateView rebinds a loaded list instead of fetching it
     * again.
     */
    private ArrayList<Programme> epg = null;

    /**
     * Returns root view and starts async task to get programmes if they are not loaded yet
     * @return created fragment
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_small_epg, container, false);
        programmeList = (ListView) rootView.findViewById(R.id.channel_epg_listView);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        if (epg != null) {
            ProgrammeAdapter adapter = new ProgrammeAdapter(getActivity(), epg);
            programmeList.setAdapter(adapter);
            programmeList.setOnItemClickListener(onItemClickListener);
        } else {
            // An AsyncTask runs only once, so each fetch needs a new instance.
            epgAsyncTask = new EPGAsyncTask();
            epgAsyncTask.execute();
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (epg != null) {
            scrollList();
        } else if (epgAsyncTask.isCancelled()) {
            // onStop cancelled the request before it ended, so it is made again.
            epgAsyncTask = new EPGAsyncTask();
            epgAsyncTask.execute();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // cancel(true) interrupts the request and makes AsyncTask skip onPostExecute, so views are
        // not touched after the fragment stops.
        if (epgAsyncTask.isRunning) {
            epgAsyncTask.cancel(true);
        }
    }

    /**
     * Returns start of today plus given days
     * @param plusDays days added
     * @return created date in format matching server time format
     */
    public String createRequestDate(int plusDays) {
        // Midnight is set before the days are added. With plusDays 1 at 15:30 this gives tomorrow
        // 00:00:00 local time. The Z pattern writes the local offset, such as +0100.
        Calendar date = Calendar.getInstance();
        date.set(Calendar.HOUR_OF_DAY, 0);
        date.set(Calendar.MINUTE, 0);
        date.set(Calendar.SECOND, 0);
        date.set(Calendar.MILLISECOND, 0);
        date.add(Calendar.DATE, plusDays);
        SimpleDateFormat sdf = new SimpleDateFormat(Constants.API_DATE_FORMAT, Locale.getDefault());
        return sdf.format(date.getTime());
    }

    /**
     * Returns formatted date of this fragment
     * @return formatted date string
     */
    public String getFormattedDate() {
        // Short weekday, day and short month name in the device locale. date must be set before
        // this is called.
        SimpleDateFormat formatDate = new SimpleDateFormat(Constants.SMALL_EPG_DATE_FORMAT, Locale.getDefault());
        return formatDate.format(date);
    }

    /**
     * Scrolls list to actually playing Programme
     */
    public void scrollList() {
        // There is no break, so if several programmes share the start time, the last one is
        // selected. Nothing is selected when actual is null.
        for (int i = 0; i < epg.size(); i++) {
            Programme programme = epg.get(i);
            // Start times are compared in milliseconds, because separately parsed Date objects are
            // never the same instance.
            if (actual != null && (programme.start.getTime() == actual.start.getTime())) {
                programmeList.setSelection(i);
            }
        }
    }

    /**
     * Plays chosen Programme if it is archived
     */
    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Programme programme = adapter.getItem(position);
            // Programmes that are not archived do nothing when clicked.
            if (programme != null && programme.archived) {
                ((MainActivity) getActivity()).playProgramme(programme);
            }
        }
    };

    /**
     * Gets programmes from API via async task.
     */
    public class EPGAsyncTask extends AsyncTask<Void, Void, Boolean> {

        JSONObject requestJSON = new JSONObject();
        JSONObject response = null;
        /**
         * Set in onPreExecute and cleared when the answer or the failure arrives. onStop reads it
         * to decide whether to cancel.
         */
        boolean isRunning = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
            isRunning = true;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // The window runs from midnight of the target day to the next midnight. For
                // example, plusDays 0 asks for today 00:00 to tomorrow 00:00.
                requestJSON.put("function", "ChannelEpg");
                requestJSON.put("channel_id", channelID);
                requestJSON.put("from", createRequestDate(plusDays));
                requestJSON.put("to", createRequestDate(plusDays + 1));
                try {
                    response = ((MainActivity) getActivity()).getRequestHandler().handleRequest(requestJSON);
                    if (response != null) {
                        return true;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Reached on JSON or IO errors or a null response. onPostExecute then hides the
            // progress bar and says that the server could not be reached.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            progressBar.setVisibility(View.GONE);
            isRunning = false;
            if (aBoolean) {
                // Parsing runs on the UI thread. A null result leaves the list unbound.
                epg = ProgrammeFactory.fromJSON(response);

                if (epg != null) {
                    adapter = new ProgrammeAdapter(getActivity(), epg);
                    programmeList.setAdapter(adapter);
                    programmeList.setOnItemClickListener(onItemClickListener);
                    // Scrolls here because onResume may already have run before the data arrived.
                    scrollList();
                }
            } else {
                Toast.makeText(getActivity(), R.string.message_fail_connect, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
