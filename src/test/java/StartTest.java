/*
 * Checks the sound prompt the MIDlet opens on (state 1). Either soft key leads to the main menu
 * with every resource field loaded, and only the left soft key starts the music and sets musicOn.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.Test;

public class StartTest extends GameHarness {
    private void assertMainMenuWithGameImages() {
        assertEquals(3, state());
        Object images = get(game, "resources");
        // Every declared field of the resources object must be non-null, and its name is the
        // failure message.
        for (Field f : images.getClass().getDeclaredFields()) assertNotNull(f.getName(), get(images, f.getName()));
    }

    @Test
    public void leftSoftKeyStartsTheMusic() {
        assertEquals(1, state());
        press(LEFT_SOFT, () -> state() != 1);
        assertMainMenuWithGameImages();
        assertEquals(Player.STARTED, ((Player) get(game, "music")).getState());
        assertEquals(true, get(game, "musicOn"));
    }

    @Test
    public void rightSoftKeyLeavesTheMusicOff() {
        press(RIGHT_SOFT, () -> state() != 1);
        assertMainMenuWithGameImages();
        assertNotEquals(Player.STARTED, ((Player) get(game, "music")).getState());
        assertEquals(false, get(game, "musicOn"));
    }
}
