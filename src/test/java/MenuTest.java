/*
 * Drives the menus with real key presses on the running MIDlet and checks the game's menu fields
 * after each one. Every test starts at the sound prompt, so most call toMainMenu first. Each press
 * waits for its effect before the key is released, so assertions never race the game loop. The
 * tests cover wrapping over four items, help from both the main and pause menus, one action per
 * held key, the music setting, pausing and resuming, and quitting.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest extends GameHarness {
    private int menuIndex() {
        return num(game, "menuIndex");
    }

    @Test
    public void upAndDownMoveOverTheFourItemsAndWrap() {
        toMainMenu();
        assertEquals(0, menuIndex());
        // Up from index 0 wraps to 3, and Down from 3 wraps back to 0.
        press(UP, () -> menuIndex() != 0);
        assertEquals(3, menuIndex());
        press(DOWN, () -> menuIndex() != 3);
        assertEquals(0, menuIndex());
        press(DOWN, () -> menuIndex() != 0);
        assertEquals(1, menuIndex());
    }

    /** Shows the help text from the given menu, scrolls it both ways and goes back. */
    private void checkHelp(String page) throws Exception {
        // Index 1 opens help. The page field (menuState or pauseMenuState) is 2 while help shows
        // and goes back to 0 after the right soft key.
        press(DOWN, () -> menuIndex() == 1);
        press(SELECT, () -> num(game, page) == 2);
        Class<?> list = gameClass("MenuList");
        String[] items = (String[]) get(list, "items");
        // Joining the list items must rebuild the resource text with its CRLF pairs removed, so
        // splitting loses no characters.
        String text = new String(getClass().getResourceAsStream("/help.txt").readAllBytes(), "UTF-8");
        assertEquals(text.replace("\r\n", ""), String.join("", items));
        assertEquals("【操作說明】", items[0]);
        int pageSize = num(list, "pageSize");
        assertTrue(items.length > pageSize);
        // Key code 48 (the 0 key) toggles scrolling. While it is off, Up leaves scrollOffset at 0;
        // fireReady turning false only shows that the press was handled.
        press(48, () -> num(list, "scrollEnabled") == 0);
        press(UP, () -> get(game, "fireReady").equals(false));
        assertEquals(0, num(list, "scrollOffset"));
        press(48, () -> num(list, "scrollEnabled") == 1);
        // With scrolling on, Up from the top wraps to the last page, at offset items.length -
        // pageSize (for example 30 items and a page of 10 give 20). Down from there wraps back to
        // 0.
        press(UP, () -> num(list, "scrollOffset") != 0);
        assertEquals(items.length - pageSize, num(list, "scrollOffset"));
        press(DOWN, () -> num(list, "scrollOffset") != items.length - pageSize);
        assertEquals(0, num(list, "scrollOffset"));
        press(RIGHT_SOFT, () -> num(game, page) == 0);
    }

    @Test
    public void helpShowsTheHelpTextFromTheMainAndPauseMenus() throws Exception {
        toMainMenu();
        checkHelp("menuState");
        press(UP, () -> menuIndex() == 0);
        // Select on item 0 starts play (state 4), and the left soft key opens the pause menu
        // (state 5). Help must return to that menu.
        press(SELECT, () -> state() == 4);
        press(LEFT_SOFT, () -> state() == 5);
        checkHelp("pauseMenuState");
        assertEquals(5, state());
    }

    @Test
    public void aHeldKeyActsOnce() {
        toMainMenu();
        // Down is held across three frames, but the index moves only once, from 0 to 1.
        hold(DOWN);
        frames(3);
        release(DOWN);
        assertEquals(1, menuIndex());
        press(UP, () -> menuIndex() == 0);
        hold(LEFT_SOFT);
        waitFor(() -> state() == 4);
        // The left soft key starts play from the main menu. Every state seen while it stays held
        // for three frames is collected, and only 4 may appear, so the held key never also pauses.
        Set<Integer> states = new HashSet<Integer>();
        int end = num(game, "frameCount") + 3;
        waitFor(() -> {
            states.add(state());
            return num(game, "frameCount") >= end;
        });
        release(LEFT_SOFT);
        assertEquals(Set.of(4), states);
    }

    @Test
    public void settingsTurnTheMusicOnAndOff() {
        toMainMenu();
        press(UP, () -> menuIndex() == 3);
        press(UP, () -> menuIndex() == 2);
        // Item 2 is the settings page (menuState 3). Up there starts the music Player and sets
        // musicOn; Down stops it and clears the flag.
        press(SELECT, () -> num(game, "menuState") == 3);
        Player music = (Player) get(game, "music");
        press(UP, () -> music.getState() == Player.STARTED);
        assertEquals(true, get(game, "musicOn"));
        press(DOWN, () -> music.getState() != Player.STARTED);
        assertEquals(false, get(game, "musicOn"));
        press(RIGHT_SOFT, () -> num(game, "menuState") == 0);
        assertEquals(3, state());
    }

    @Test
    public void leftSoftKeyPausesAndThePauseMenuContinuesOrLeaves() {
        press(LEFT_SOFT, () -> state() == 3);
        press(SELECT, () -> state() == 4);
        Player music = (Player) get(game, "music");
        // Pausing must stop the music, and Select on the first pause item must start it again.
        // Item 2 of the pause menu returns to the main menu with menuIndex and menuState at 0.
        press(LEFT_SOFT, () -> state() == 5);
        assertNotEquals(Player.STARTED, music.getState());
        press(SELECT, () -> state() == 4);
        assertEquals(Player.STARTED, music.getState());
        press(LEFT_SOFT, () -> state() == 5);
        press(DOWN, () -> menuIndex() == 1);
        press(DOWN, () -> menuIndex() == 2);
        press(SELECT, () -> state() == 3);
        assertEquals(0, menuIndex());
        assertEquals(0, num(game, "menuState"));
    }

    @Test
    public void continuingLeavesTheMusicOffWhenTheSoundPromptTurnedItOff() {
        toMainMenu();
        // The prompt was answered with the right soft key, so the music stays stopped even after
        // continuing.
        press(SELECT, () -> state() == 4);
        press(LEFT_SOFT, () -> state() == 5);
        press(SELECT, () -> state() == 4);
        assertNotEquals(Player.STARTED, ((Player) get(game, "music")).getState());
    }

    @Test
    public void fourthItemEndsTheMidletAndItsLoop() {
        toMainMenu();
        press(UP, () -> menuIndex() == 3);
        Object midlet = MIDletBridge.getCurrentMIDlet();
        // The key is never released, because release waits for a loop thread that has already
        // ended.
        hold(SELECT);
        waitFor(() -> !loop.isAlive());
        assertFalse((Boolean) get(game, "running"));
        assertNotEquals(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
