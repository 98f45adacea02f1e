/*
 * Plain holder for one EPG entry, filled by ProgrammeFactory. The two getters render start and
 * stop as 24-hour HH:mm in the device locale.
 */
package sk.quavebex.winiptv.data;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class Programme {

    public String title;

    public String description;

    public Date start, stop;

    /**
     * actualFromJSON fills this in seconds.
     */
    public int duration;

    public ArrayList<String> genres;

    /**
     * Defaults to false when the JSON omits "archived".
     */
    public boolean archived;

    public String getStartTime() {
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
        return sdf.format(this.start);
    }

    public String getEndTime() {
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
        return sdf.format(this.stop);
    }
}
