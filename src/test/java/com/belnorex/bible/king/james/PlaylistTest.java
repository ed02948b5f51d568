/*
 * Exercises how Playlist steps between tracks under each repeat mode and under shuffle. Each test
 * builds numbered tracks with playlist() and places the cursor with setCurrentIndex. It then calls
 * next() with an AdvanceReason, or previous(), and checks both the boolean returned and the
 * resulting index.
 */
package com.belnorex.bible.king.james;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Where next and previous go under each shuffle and repeat mode. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Entry i gets file track<i>.ogg, title Track <i> and type asset, and the third array passed
     * to expand holds only nulls. The repeat mode is written after build(), so whatever build()
     * chose is replaced.
     */
    private static Playlist playlist(int size, Playlist.RepeatMode repeatMode) {
        String[] files = new String[size];
        String[] titles = new String[size];
        String[] types = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "track" + i + ".ogg";
            titles[i] = "Track " + i;
            types[i] = "asset";
        }
        Playlist playlist = new Playlist.PlaylistExpander("test/playlist", "Test")
                .expand(files, titles, new String[size], types).build();
        playlist.repeatMode = repeatMode;
        return playlist;
    }

    @Test
    public void sequentialWithoutRepeatStopsAtBothEnds() {
        Playlist playlist = playlist(3, Playlist.RepeatMode.OFF);
        playlist.setCurrentIndex(1);

        assertTrue(playlist.next(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());
        // The test reaches the end with AUTOMATIC and then pushes with MANUAL, which shows that
        // neither reason wraps when repeat is OFF.
        assertFalse(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());

        playlist.setCurrentIndex(0);
        assertFalse(playlist.previous());
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void repeatAllGoesRoundBothWays() {
        Playlist playlist = playlist(3, Playlist.RepeatMode.ALL_TRACKS);
        playlist.setCurrentIndex(2);

        assertTrue(playlist.next(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void repeatOneReplaysAnEndedTrackButLetsTheUserMoveOn() {
        Playlist playlist = playlist(3, Playlist.RepeatMode.ONE_TRACK);
        playlist.setCurrentIndex(1);

        // ONE_TRACK keeps an AUTOMATIC advance at index 1, yet MANUAL moves 1 to 2 and previous
        // moves 2 back to 1.
        assertTrue(playlist.next(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceFromTheCurrentOneAndPreviousRetracesIt() {
        Playlist playlist = playlist(20, Playlist.RepeatMode.ALL_TRACKS);
        playlist.setCurrentIndex(5);
        // As a screen does with a loaded list: the mode is set without dealing an order first.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;

        List<Integer> played = new ArrayList<>();
        played.add(playlist.getCurrentIndex());
        for (int i = 1; i < 20; i++) {
            assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
            played.add(playlist.getCurrentIndex());
        }
        assertEquals(20, new HashSet<>(played).size());
        // Twenty distinct indices prove each track came once. The comparison shows the order
        // really was shuffled, and it can only fail if the other 19 happen to come out in
        // sequence.
        assertNotEquals(Arrays.asList(5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 0, 1, 2, 3, 4), played);

        // Round to the start of the dealt order, and back again.
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        // With ALL_TRACKS the twentieth step wraps to 5, the track current when shuffle was set.
        // Previous then walks back through the dealt order to played[19] and played[18], not to
        // indices 4 and 3.
        assertEquals(5, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals((int) played.get(19), playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals((int) played.get(18), playlist.getCurrentIndex());
    }
}
