package sk.quavebex.winiptv;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The README's start command: the stand-in server on loopback and MainActivity launched against
 * it in Robolectric, then printing each home tab's rows as the screen shows them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class StartApp extends AppTestBase {

    @Test
    public void start() {
        launchHome();
        String[] tabs = {"TV", "Radio", "Cameras"};
        for (int mode = 0; mode < 3; mode++) {
            int m = mode;
            waitFor(() -> homeRows(m).getChildCount() > 0);
            System.out.println("== " + tabs[mode] + " (" + activity.apiIp + ")");
            RecyclerView rows = homeRows(mode);
            for (int i = 0; i < rows.getChildCount(); i++) {
                View row = rows.getChildAt(i);
                String line = text(row, R.id.channel_name_big_textView);
                if (row.findViewById(R.id.programme_description_big_textView).getVisibility() == View.VISIBLE) {
                    line += "  " + text(row, R.id.actual_start_textView) + "  " + text(row, R.id.programme_description_big_textView);
                }
                System.out.println(line);
            }
        }
    }
}
