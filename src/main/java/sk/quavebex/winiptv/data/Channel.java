/*
 * Holds one channel's fields parsed from JSON, its stream list and the programme airing now, and
 * builds per-day EPG fragments for it. createFragments needs content_id to be set first, because
 * each fragment copies it as its channel ID. It yields seven fragments with day offsets 0 to 6 and
 * ten archive fragments with offsets -10 to -1. Each fragment's date comes from parsing the string
 * its own createRequestDate returns for that offset.
 */
package sk.quavebex.winiptv.data;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import sk.quavebex.winiptv.fragments.SmallEpgFragment;

public class Channel {
    public String id;
    public String name;
    public String logo;
    public boolean archive;
    public boolean adult;
    public String streamUrl;
    public Programme actual;
    public String content_id;

    public ArrayList<SmallEpgFragment> epgFragments;
    public ArrayList<SmallEpgFragment> archiveFragments;

    public boolean isActualEqual = false;

    public ListOfStreams streams = new ListOfStreams();

    public Channel() {
    }

    @Override
    public String toString() {
        // Reads the URL of the first stream, so the stream list must hold at least one entry when
        // this is called.
        return "id: " + this.content_id + "; Name: "+ this.name + "; Logo: " + this.logo + "; Stream URL: "+this.streams.streams.get(0).getUrl();
    }

    public void createFragments() {
        epgFragments = new ArrayList<>();
        // one week ahead
        for (int i = 0; i < 7; i++) {
            SmallEpgFragment fragment = new SmallEpgFragment();
            fragment.channelID = content_id;
            fragment.plusDays = i;
            // A new formatter is made on each pass. A parse failure is only logged, leaving the
            // fragment's date unassigned, and the fragment is still added.
            SimpleDateFormat dateFormat = new SimpleDateFormat(Constants.API_DATE_FORMAT, new Locale("sk"));
            try {
                fragment.date = dateFormat.parse(fragment.createRequestDate(i));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            epgFragments.add(fragment);
        }
        archiveFragments = new ArrayList<>();
        // The offsets run from -10 up to -1, so the archive list is ordered oldest first and never
        // includes day 0.
        for (int i = -10; i < 0; i++) {
            SmallEpgFragment fragment = new SmallEpgFragment();
            fragment.channelID = content_id;
            fragment.plusDays = i;
            SimpleDateFormat dateFormat = new SimpleDateFormat(Constants.API_DATE_FORMAT, new Locale("sk"));
            try {
                fragment.date = dateFormat.parse(fragment.createRequestDate(i));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            archiveFragments.add(fragment);
        }
    }
}
