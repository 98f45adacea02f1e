/*
 * Archive entry that can be a series, a season or a playable programme, with nested season and
 * programme lists appended in batches.
 */
package sk.quavebex.winiptv.data;

import java.util.ArrayList;
import java.util.Date;

public class GenreItem {
    public String channel;
    public String channel_id;
    public String title;
    public String description;
    public String iconURL;
    public Date start;
    public Date stop;
    public double score;
    public int type; //0 - series, 1 - season, 2 - playable
    public int seasonCount;
    public int seasonNumber;
    public int seriesId;
    public int programmeCount;

    public ArrayList<GenreItem> seasons;
    public ArrayList<GenreItem> programmes;

    public boolean hasAllSeasons = false;
    public boolean hasAllProgrammes = false;

    /**
     * Appends in order. seasons starts null, so a list must be assigned before this is called.
     */
    public void addNewSeasons(ArrayList<GenreItem> newSeasons) {
        for (int i = 0; i < newSeasons.size(); i++) {
            seasons.add(newSeasons.get(i));
        }
    }

    /**
     * Appends in order. programmes starts null and must be assigned first.
     */
    public void addNewProgrammes(ArrayList<GenreItem> newProgrammes) {
        for (int i = 0; i < newProgrammes.size(); i++) {
            programmes.add(newProgrammes.get(i));
        }
    }

}
