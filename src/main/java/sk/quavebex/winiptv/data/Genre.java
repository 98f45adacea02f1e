/*
 * Genre with an ID, a title and a list of items appended in batches.
 */
package sk.quavebex.winiptv.data;

import java.util.ArrayList;

public class Genre {

    public String id;
    public String title;
    public ArrayList<GenreItem> genreItems = null;
    public boolean hasAllItems = false;

    /**
     * genreItems starts null, so a list must be assigned before this is called.
     */
    public void addNewItems(ArrayList<GenreItem> newItems) {
        for (int i = 0; i < newItems.size(); i++) {
            genreItems.add(newItems.get(i));
        }
    }
}
