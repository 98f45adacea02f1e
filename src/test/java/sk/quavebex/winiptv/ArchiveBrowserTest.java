/*
 * Drives BigArchiveFragment from the menu down through genre, series, season and episode, then
 * back up again. The archive field is assigned inside the test before tap and playEpisode run,
 * because both helpers read it. Each tap waits until the fragment stops downloading, so the next
 * assertion sees the level that was just loaded. Playing an episode first registers its archive
 * stream with the shadow media player, keyed by the channel id and the episode's start. Each back
 * press then climbs one level, and the test checks that the list of the level just left has been
 * dropped.
 */
package sk.quavebex.winiptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import sk.quavebex.winiptv.data.Channel;
import sk.quavebex.winiptv.data.Genre;
import sk.quavebex.winiptv.data.GenreItem;
import sk.quavebex.winiptv.fragments.BigArchiveFragment;
import sk.quavebex.winiptv.fragments.ChannelsFragment;

/**
 * The archive browser from genres down to an episode's player, and back up level by level.
 */
@RunWith(RobolectricTestRunner.class)
public class ArchiveBrowserTest extends AppTestBase {

    private BigArchiveFragment archive;

    /**
     * The item is clicked with a null view and its position as the id. The wait only ends once
     * downloadingItems is false again.
     */
    private void tap(ListView list, int position) {
        list.performItemClick(null, position, position);
        waitFor(() -> !archive.downloadingItems);
    }

    /**
     * Finds the TV channel whose content_id equals the episode's channel_id, and lets its archive
     * stream play for 2 hours. The get() throws NoSuchElementException if no channel matches.
     */
    private GenreItem playEpisode(GenreItem season, int position) {
        GenreItem episode = season.programmes.get(position);
        assertEquals(2, episode.type);
        Channel channel = MainActivity.channelsTv.stream().filter(c -> c.content_id.equals(episode.channel_id)).findFirst().get();
        archiveStreamPlays(channel.id, episode.start, 2 * 3600000);
        archive.listBrowserSeasons.performItemClick(null, position, position);
        waitFor(() -> archive.playerPresent && archive.isVideoPlaying);
        return episode;
    }

    @Test
    public void genrePagesSeriesSeasonEpisodePlaysAndBackClimbsEachLevel() {
        launchHome();
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_archive));
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof BigArchiveFragment);
        archive = (BigArchiveFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        waitFor(() -> archive.genresPresent);
        int entertainment = 0;
        // Linear search by title. It runs off the list with IndexOutOfBoundsException if no genre
        // is titled "Entertainment".
        while (!archive.genres.get(entertainment).title.equals("Entertainment")) {
            entertainment++;
        }
        // The adapter's row at the same position must show that title, so list positions map one
        // to one onto archive.genres.
        assertEquals("Entertainment", ((android.widget.TextView) archive.genresList.getAdapter()
                .getView(entertainment, null, archive.genresList)).getText().toString());

        tap(archive.genresList, entertainment);
        Genre genre = archive.genres.get(entertainment);
        assertTrue(archive.mainListPresent);
        // The first page holds 20 items. The page fetched after the scroll adds 3, so the genre
        // ends at 20 + 3 = 23 with hasAllItems set.
        assertEquals(20, genre.genreItems.size());
        assertFalse(genre.hasAllItems);
        // Scrolling near the end asks for the next page, until total_count is reached.
        archive.listBrowserMain.setSelection(19);
        waitFor(() -> genre.hasAllItems && !archive.downloadingItems);
        assertEquals(23, genre.genreItems.size());

        // The genre's first item is a series of type 0. It opens with one season per seasonCount,
        // and the first season carries the series title.
        tap(archive.listBrowserMain, 0);
        GenreItem series = genre.genreItems.get(0);
        assertEquals(0, series.type);
        assertTrue(archive.seriesListPresent);
        assertEquals(series.seasonCount, series.seasons.size());
        assertEquals(series.title, series.seasons.get(0).title);
        tap(archive.listBrowserSeries, 0);
        GenreItem season = series.seasons.get(0);
        assertTrue(archive.seasonListPresent);
        assertEquals(season.programmeCount, season.programmes.size());

        GenreItem episode = playEpisode(season, 0);
        View root = archive.getView();
        assertEquals(episode.title, archive.actualProgrammeTextView.getText().toString());
        SimpleDateFormat hms = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        // The end label is the episode's stop plus 300000 ms, 5 minutes. For example, a stop of
        // 21:00:00 shows 21:05:00.
        assertEquals(hms.format(new Date(episode.stop.getTime() + 300000)), archive.actualEndTextView.getText().toString());
        root.findViewById(R.id.fullscreen_button).performClick();
        assertTrue(archive.isTvFullscreen);
        assertFalse(activity.getSupportActionBar().isShowing());
        dragSeekBarAndFollowPlayback(root.findViewById(R.id.live_tv_progressBar));
        // Left in the background and back, the episode goes on from where it was.
        long position = archive.player.getCurrentPosition();
        controller.pause();
        controller.resume();
        waitFor(() -> archive.player != null && archive.player.getCurrentPosition() >= position);
        archive.playPauseButton.performClick();
        assertTrue(archive.isPaused);

        activity.onBackPressed();
        waitFor(() -> !archive.playerPresent);
        // Paused and left, then another episode: its first tap pauses.
        playEpisode(season, 1);
        archive.playPauseButton.performClick();
        assertTrue(archive.isPaused);
        activity.onBackPressed();
        waitFor(() -> !archive.playerPresent);
        // Closing the player also leaves fullscreen, which brings the action bar back.
        assertFalse(archive.isTvFullscreen);
        assertTrue(activity.getSupportActionBar().isShowing());
        // Each back press at list level nulls the list it leaves. The asserts cover season
        // programmes, series seasons and genre items in turn.
        activity.onBackPressed();
        assertTrue(archive.seriesListPresent);
        assertNull("a season reopened later loads afresh", season.programmes);
        activity.onBackPressed();
        assertTrue(archive.mainListPresent);
        assertNull(series.seasons);
        activity.onBackPressed();
        assertTrue(archive.genresPresent);
        assertNull(genre.genreItems);
        activity.onBackPressed();
        // The last back press leaves the archive. The wait covers the fragment transaction that
        // puts ChannelsFragment back into the container.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ChannelsFragment);
    }
}
