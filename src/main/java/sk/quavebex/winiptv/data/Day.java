/*
 * Groups the programmes of one date and formats that date as a short Slovak weekday, day and month
 * label.
 */
package sk.quavebex.winiptv.data;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class Day {
    public Date date;
    public ArrayList<Programme> programmes;

    public String getFormattedDate() {
        // The result keeps the pattern's trailing space.
        SimpleDateFormat sdf = new SimpleDateFormat("EEE d.MMM ", new Locale("sk"));
        return sdf.format(this.date);
    }
}
