/*
 * Feeds hand-written JSON in org.json's lenient syntax (unquoted keys, single quotes) to the
 * channel, stream, programme, genre, genre item and cache server factories. The tests also call
 * ListOfStreams directly and check the results field by field. They cover the edge cases: elements
 * that are not objects are skipped, records that stop early are kept partially filled, and dates
 * that fail to parse give null.
 */
package sk.quavebex.winiptv.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The JSON factories' rules, as their comments state them. org.json comes from
 * android-all, hence Robolectric.
 */
@RunWith(RobolectricTestRunner.class)
public class FactoriesTest {

    /**
     * Left without its closing brace so callers can append fields such as archived. The +0100
     * offsets make the parsed UTC times one hour earlier: 20:00+0100 is 19:00Z.
     */
    private static final String PROG = "{title:'News',description:'d',duration:1800,genres:['a','b'],"
            + "start:'2024-03-10T20:00:00+0100',stop:'2024-03-10T20:29:59+0100'";

    private static JSONObject obj(String json) throws JSONException {
        return new JSONObject(json);
    }

    private static JSONArray arr(String json) throws JSONException {
        return new JSONArray(json);
    }

    private static List<Integer> marks(Channel channel) {
        // Marks in list order, so each position matches the stream at the same index.
        List<Integer> marks = new ArrayList<>();
        for (Stream s : channel.streams.streams) {
            marks.add(s.getQualityMark());
        }
        return marks;
    }

    @Test
    public void channelsReadStreamsAndMarksAndSkipNonObjects() throws JSONException {
        // Five streams on the first channel; the plain string between the channels is skipped.
        ArrayList<Channel> channels = ChannelFactory.fromJSON(arr("[{id:'1',name:'One',logo:'l',archive:true,adult:false,"
                + "id_content:'tv-one',stream:[{url:'hls://a',quality_id:1,resolution:720},"
                + "{url:'hls://b',quality_human:'HD',quality_id:2,resolution:1080,cache:{distance:'3',name:'c1',service:'live'}},"
                + "{url:'hls://c',quality_id:3,resolution:576},{url:'hls://d',quality_id:9,resolution:1080},{url:'hls://e'}]},"
                + "'not a channel',"
                + "{id:'2',name:'Two',logo:'l',archive:false,adult:true,stream:[{url:'hls://f'}]}]"));
        assertEquals(2, channels.size());
        Channel one = channels.get(0);
        assertEquals("tv-one", one.content_id);
        assertTrue(one.archive);
        // 1080 adds one, any other resolution counts like 720, unknown quality_id gives 0, none -1.
        assertEquals(Arrays.asList(0, 3, 4, 0, -1), marks(one));
        // Traced: quality_id 1 at 720 gives 0, 2 at 1080 gives 2 + 1 = 3, and 3 at 576 gives 4, so
        // each quality_id step adds two.
        Stream cached = one.streams.streams.get(1);
        assertEquals("HD", cached.getQuality());
        assertEquals("c1", cached.getServer());
        // A stream with a cache object takes its server name from it; without one the server is
        // null.
        assertNull(one.streams.streams.get(0).getServer());
        assertEquals(7, one.epgFragments.size());
        assertEquals(10, one.archiveFragments.size());
        assertEquals("tv-one", one.archiveFragments.get(0).channelID);
        // The archive fragments carry the channel's content id; the first starts 10 days back.
        assertEquals(-10, one.archiveFragments.get(0).plusDays);

        // Missing id_content: streams read so far are kept, no fragments are made.
        Channel two = channels.get(1);
        assertTrue(two.adult);
        assertEquals(1, two.streams.streams.size());
        // Stream reading still happened, but content id and fragments stay null rather than empty.
        assertNull(two.content_id);
        assertNull(two.epgFragments);
    }

    @Test
    public void streamWithMarkFindsTheMarkElseTheNearestLowerElseTheNearestHigher() throws JSONException {
        ListOfStreams list = new ListOfStreams();
        // Added from quality_id 3 down to 1, so the marks run 4, 2, 0.
        for (int q = 3; q >= 1; q--) {
            list.streams.add(new Stream(obj("{url:'hls://" + q + "',quality_id:" + q + ",resolution:720}")));
        }
        // Marks [4, 2, 0].
        assertSame(list.streams.get(1), list.getStreamWithMark(2));
        // No stream has mark 3, so the nearest lower one (2) comes back.
        assertEquals(2, list.getStreamWithMark(3).getQualityMark());
        // -1 is below every mark, so the nearest higher one (0) comes back.
        assertEquals(0, list.getStreamWithMark(-1).getQualityMark());
    }

    @Test
    public void programmesFollowCountAndKeepWhatParsedBeforeAFailure() throws JSONException {
        // count is 2 and epg holds three entries: two programmes come back.
        ArrayList<Programme> list = ProgrammeFactory.fromJSON(obj("{count:2,epg:[" + PROG + "},"
                + PROG.replace("'News'", "'Film'") + ",archived:true},{description:'no title'}]}"));
        assertEquals(2, list.size());
        Programme news = list.get(0);
        assertEquals("News", news.title);
        assertEquals(1800, news.duration);
        assertEquals(Arrays.asList("a", "b"), news.genres);
        assertEquals(Instant.parse("2024-03-10T19:00:00Z").toEpochMilli(), news.start.getTime());
        assertEquals(Instant.parse("2024-03-10T19:29:59Z").toEpochMilli(), news.stop.getTime());
        // archived defaults to false when the key is absent.
        assertFalse(news.archived);
        assertTrue(list.get(1).archived);

        // count 0 or -1 gives null, while a missing count gives an empty list.
        assertNull(ProgrammeFactory.fromJSON(obj("{count:0,epg:[" + PROG + "}]}")));
        assertNull(ProgrammeFactory.fromJSON(obj("{count:-1}")));
        assertTrue(ProgrammeFactory.fromJSON(obj("{epg:[" + PROG + "}]}")).isEmpty());
        // A date that does not parse leaves start and stop null.
        Programme undated = ProgrammeFactory.programmeFromJSON(obj(PROG.replace("2024-03-10T20:00:00+0100", "soon") + "}"));
        assertNull(undated.start);
        assertNull(undated.stop);
    }

    @Test
    public void actualProgrammeHasAnInclusiveStopAndNeedsBothLevels() throws JSONException {
        // The programme is looked up as epg, then the channel id, then its epg array, and the
        // first entry is taken; "desc" fills the description.
        Programme actual = ProgrammeFactory.actualFromJSON(obj("{epg:{'tv-one':{epg:[{title:'Now',desc:'d',"
                + "start:'2024-03-10T20:00:00+0100',stop:'2024-03-10T20:59:59+0100'},{title:'Next'}]}}}"), "tv-one");
        assertEquals("Now", actual.title);
        assertEquals("d", actual.description);
        // The stop 20:59:59+0100 becomes 21:00:00+0100 (20:00Z), one second later, so the duration
        // is 3600 seconds.
        assertEquals(Instant.parse("2024-03-10T20:00:00Z").toEpochMilli(), actual.stop.getTime());
        assertEquals(3600, actual.duration);
        // An unknown channel id or a missing epg key both give null.
        assertNull(ProgrammeFactory.actualFromJSON(obj("{epg:{'tv-one':{epg:[]}}}"), "tv-two"));
        assertNull(ProgrammeFactory.actualFromJSON(obj("{other:1}"), "tv-one"));
        // A time without its offset does not parse: no current programme.
        assertNull(ProgrammeFactory.actualFromJSON(obj("{epg:{'tv-one':{epg:[{title:'Now',"
                + "start:'2024-03-10T20:00:00',stop:'2024-03-10T20:59:59'}]}}}"), "tv-one"));
    }

    @Test
    public void genresSkipNonObjectsAndKeepAPartialGenre() throws JSONException {
        // The number 7 is skipped; {id:'g2'} is kept with a null title.
        ArrayList<Genre> genres = GenreFactory.fromJSON(arr("[{id:'g1',title:'Films'},7,{id:'g2'}]"));
        assertEquals(2, genres.size());
        assertEquals("Films", genres.get(0).title);
        assertEquals("g2", genres.get(1).id);
        assertNull(genres.get(1).title);
    }

    @Test
    public void genreItemsTakeTheirTypeFromTheNestedObjectAndTitlesFromTheCaller() throws JSONException {
        String playable = "channel:'One',channel_id_content:'tv-one',description:'d',"
                + "start:'2024-03-10T20:00:00+0100',stop:'2024-03-10T21:00:00+0100',icon:'i',score:1.5}";
        // A series item keeps its own title. A season takes the caller's title and ignores its
        // own. A playable item keeps its own title when it has one, else it takes the caller's.
        // The final string is skipped, leaving four items.
        ArrayList<GenreItem> items = GenreItemFactory.fromJSON(arr("[{title:'Show',icon:'i',score:7.5,"
                + "type_series:{id:11,season_count:2,programme_count:20}},"
                + "{title:'ignored',icon:'i',score:6,type_season:{season_number:2,programme_count:10}},"
                + "{" + playable + ",{title:'Episode 3'," + playable + ",'not an item']"), "Caller");
        assertEquals(4, items.size());
        GenreItem series = items.get(0);
        assertEquals(0, series.type);
        assertEquals("Show", series.title);
        assertEquals(11, series.seriesId);
        assertEquals(2, series.seasonCount);
        GenreItem season = items.get(1);
        assertEquals(1, season.type);
        assertEquals(2, season.seasonNumber);
        assertEquals("Caller", season.title);
        GenreItem untitled = items.get(2);
        assertEquals(2, untitled.type);
        assertEquals("Caller", untitled.title);
        assertEquals("tv-one", untitled.channel_id);
        // 20:00 to 21:00 is 3600000 milliseconds.
        assertEquals(3600000, untitled.stop.getTime() - untitled.start.getTime());
        assertEquals("Episode 3", items.get(3).title);
    }

    @Test
    public void cacheServersStopReadingAtAMissingKeyAndSkipNonObjects() throws JSONException {
        // The string 'x' is skipped. The last entry has no url: reading stops there, so its test
        // value, which comes after url, is not read either.
        ArrayList<CacheServer> servers = CacheServerFactory.fromJSON(arr("[{name:'a',url:'u',test:'t'},'x',{name:'b',test:'t'}]"));
        assertEquals(2, servers.size());
        assertEquals("t", servers.get(0).testUrl);
        assertEquals("b", servers.get(1).name);
        assertNull(servers.get(1).url);
        assertNull(servers.get(1).testUrl);
    }
}
