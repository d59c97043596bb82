/*
 * Plays the game through the emulator. startPlay reaches play, sets maxEnemies to 0 and empties
 * the enemy and enemy-shot vectors, and each test then arranges its own sprites. Sprites are built
 * with the game's own constructors found by reflection and are added only while the loop rests
 * between frames. Tests then read positions, scores, lives, offscreen-buffer pixels and the
 * high-score record store. The helpers standingShot, shootPlayer and pickUp each return once the
 * game has removed the sprite they placed.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class PlayTest extends GameHarness {
    /** The gun's offset from the player and its frame, for each gun position. */
    private static final int[][] GUN = {{25, -3, 2}, {31, 0, 1}, {34, 5, 0}};

    private Sprite player;
    /**
     * The sprite held in companion, which these tests check as the gun beside the player.
     */
    private Sprite gun;

    private void startPlay() {
        toMainMenu();
        // Select on the first main-menu item starts play (state 4).
        press(SELECT, () -> state() == 4);
        set(game, "maxEnemies", 0);
        vector("enemies").removeAllElements();
        vector("enemyBullets").removeAllElements();
        player = (Sprite) get(game, "player");
        gun = (Sprite) get(game, "companion");
    }

    private Vector<?> vector(String name) {
        return (Vector<?>) get(game, name);
    }

    @SuppressWarnings("unchecked")
    private void add(String vector, Object sprite) {
        // The vector changes only while the loop thread sleeps, so no element is added in the
        // middle of a frame.
        atRest();
        ((Vector<Object>) vector(vector)).addElement(sprite);
    }

    private Image image(String name) {
        return (Image) get(get(game, "resources"), name);
    }

    private int pixel(int x, int y) {
        int[] rgb = new int[1];
        ((Image) get(game, "offscreenBuffer")).getRGB(rgb, 0, 1, x, y, 1, 1);
        // getRGB returns ARGB values; the mask drops alpha so tests compare plain RGB.
        return rgb[0] & 0xffffff;
    }

    private void assertGunBeside(int x, int y) {
        // Uses the GUN row for the current gunPosition. For example, position 1 with the player at
        // (6,285) puts the gun at (37,285) with frame 1.
        int[] offset = GUN[num(player, "gunPosition")];
        assertEquals(x, player.getX());
        assertEquals(y, player.getY());
        assertEquals(x + offset[0], gun.getX());
        assertEquals(y + offset[1], gun.getY());
        assertEquals(offset[2], gun.getFrame());
    }

    /** An enemy shot that stands still where it is put. */
    private Object standingShot(int x, int y) throws Exception {
        // Uses the first public constructor of Shot. With kind 1 and zero velocity, the shot stays
        // where it is placed.
        Sprite shot = (Sprite) gameClass("Shot").getConstructors()[0].newInstance(image("tankBulletImage"), 10, 10, 0, game);
        set(shot, "kind", 1);
        set(shot, "velocityX", 0);
        set(shot, "velocityY", 0);
        shot.setPosition(x, y);
        return shot;
    }

    private void shootPlayer() throws Exception {
        // The shot is placed 10 pixels inside the player's corner so that it overlaps the player.
        Object shot = standingShot(player.getX() + 10, player.getY() + 10);
        add("enemyBullets", shot);
        waitFor(() -> !vector("enemyBullets").contains(shot));
        atRest();
    }

    private void pickUp(int frame) {
        Sprite pickup = new Sprite(image("pickupImage"), 10, 10);
        pickup.setFrame(frame);
        // The pickup sits at the player's x plus 5 and at y 290. Its frame selects the effect: 0
        // adds points, 1 arms the gun, 2 raises the shield.
        pickup.setPosition(player.getX() + 5, 290);
        atRest();
        set(game, "pickup", pickup);
        waitFor(() -> get(game, "pickup") == null);
        atRest();
    }

    @Test
    public void leftAndRightMoveThePlayerSixPixelsAFrameWithinTheScreen() {
        startPlay();
        // Right moves 6 pixels a frame. Key 54 (the 6 key) does the same, so one more held frame
        // takes the player from 12 to 18.
        press(RIGHT, () -> player.getX() == 6);
        assertGunBeside(6, 285);
        hold(54);
        waitFor(() -> player.getX() == 12);
        frames(1);
        assertGunBeside(18, 285);
        release(54);
        // The player stops at x 210 on the right and x 0 on the left. Key 52 (the 4 key) steps
        // left, from 210 to 204.
        holdAtEdge(RIGHT, 204, 210);
        press(52, () -> player.getX() == 204);
        assertGunBeside(204, 285);
        holdAtEdge(LEFT, 6, 0);
    }

    /** Holds the key from startX until the player reaches the edge, and a while longer. */
    private void holdAtEdge(int key, int startX, int edgeX) {
        // The gun is set at the position-0 offset (25,-3), so the check also covers the game
        // placing it again.
        player.setPosition(startX, 285);
        gun.setPosition(startX + 25, 282);
        hold(key);
        waitFor(() -> player.getX() == edgeX);
        frames(2);
        release(key);
        assertGunBeside(edgeX, 285);
    }

    /** Each shot has moved n frames from the gun position it was fired at, along its heading. */
    private void assertShotsStartAtTheGun() {
        // These are the per-frame moves for headings 0, 1 and 2: straight up, up-right, and right.
        int[][] step = {{0, -15}, {14, -15}, {15, 0}};
        // A copy is iterated because the loop thread may change the vector meanwhile.
        for (Object shot : new ArrayList<Object>(vector("playerBullets"))) {
            int heading = num(shot, "heading");
            int dx = ((Sprite) shot).getX() - player.getX() - GUN[heading][0];
            int dy = ((Sprite) shot).getY() - player.getY() - GUN[heading][1];
            // The frame count comes from dy, or from dx for heading 2, whose dy is 0. For example,
            // heading 1 at dx 28, dy -30 gives n 2, which matches 14*2 and -15*2.
            int n = -dy / 15 + (heading == 2 ? dx / 15 : 0);
            assertTrue("shot " + heading + " at " + dx + "," + dy, n > 0 && dx == step[heading][0] * n && dy == step[heading][1] * n);
        }
    }

    @Test
    public void upAndDownStepTheGunOncePerPressAndShotsLeaveItsWay() {
        startPlay();
        frames(4);
        assertShotsStartAtTheGun();
        // Down held for three frames steps gunPosition once, from 0 to 1. Key 56 (the 8 key) steps
        // it to 2, and holding Down at 2 keeps it at 2.
        hold(DOWN);
        waitFor(() -> num(player, "gunPosition") == 1);
        frames(3);
        release(DOWN);
        assertGunBeside(0, 285);
        assertEquals(1, num(player, "gunPosition"));
        press(56, () -> num(player, "gunPosition") == 2);
        hold(DOWN);
        frames(2);
        release(DOWN);
        assertEquals(2, num(player, "gunPosition"));
        assertGunBeside(0, 285);
        frames(4);
        assertShotsStartAtTheGun();
        // Key 50 (the 2 key) and Up step back toward 0, and Up held at 0 keeps it at 0.
        press(50, () -> num(player, "gunPosition") == 1);
        press(UP, () -> num(player, "gunPosition") == 0);
        hold(UP);
        frames(2);
        release(UP);
        assertEquals(0, num(player, "gunPosition"));
        assertShotsStartAtTheGun();
    }

    @Test
    public void shotsHitAndKillEnemiesAndDestroyEnemyShots() throws Exception {
        startPlay();
        Sprite enemy = (Sprite) gameClass("Enemy").getConstructors()[0].newInstance(image("airshipImage"), 40, 30, game);
        set(enemy, "speed", 0);
        set(enemy, "phase", -1000);
        enemy.setTransform(Sprite.TRANS_NONE);
        enemy.setPosition(10, 100);
        add("enemies", enemy);
        List<Integer> health = new ArrayList<Integer>();
        List<Integer> effects = new ArrayList<Integer>();
        // Each poll records every new health value and the width of each explosion present.
        Runnable look = () -> {
            int h = num(enemy, "health");
            if (!health.contains(h)) health.add(h);
            for (Object effect : vector("explosions").toArray()) effects.add(((Sprite) effect).getWidth());
        };
        waitFor(() -> {
            look.run();
            return !vector("enemies").contains(enemy);
        });
        atRest();
        look.run();
        // Health falls by 30 a hit over five hits, explosions of widths 18 and 32 both appear, and
        // the kill scores 10.
        assertEquals(List.of(100, 70, 40, 10, -20), health);
        assertTrue(effects.contains(18));
        assertTrue(effects.contains(32));
        assertEquals(10, num(game, "score"));

        // An ItemSprite with heading 2 starts at (0,150), level with the standing shot at x 60.
        // Both must disappear, and the bullet must stop no farther right than 60.
        Sprite bullet = (Sprite) gameClass("ItemSprite").getConstructors()[0].newInstance(image("tankBulletImage"), 0, 150, game, 0);
        set(bullet, "heading", 2);
        bullet.setPosition(0, 150);
        Object shot = standingShot(60, 150);
        add("enemyBullets", shot);
        add("playerBullets", bullet);
        waitFor(() -> !vector("enemyBullets").contains(shot));
        atRest();
        assertFalse(vector("playerBullets").contains(bullet));
        assertTrue(bullet.getX() <= 60);
    }

    @Test
    public void enemiesAimTheirShotsFromWhereTheyFire() throws Exception {
        startPlay();
        Image helicopter = image("helicopterImage");
        Sprite enemy = (Sprite) gameClass("Enemy").getConstructors()[0].newInstance(helicopter, helicopter.getWidth() / 2, helicopter.getHeight(), game);
        set(enemy, "type", 1);
        set(enemy, "speed", 0);
        set(enemy, "phase", 14);
        // The first enemy shot from (200,50) must head left and down.
        enemy.setPosition(200, 50);
        add("enemies", enemy);
        waitFor(() -> !vector("enemyBullets").isEmpty());
        atRest();
        Object shot = vector("enemyBullets").firstElement();
        assertTrue(num(shot, "velocityX") < 0);
        assertTrue(num(shot, "velocityY") > 0);
    }

    @Test
    public void pickupsAddPointsArmTheGunOrRaiseTheShield() {
        startPlay();
        pickUp(0);
        assertEquals(50, num(game, "score"));
        // The weapon pickup sets weaponType to 1, and four frames later the player's bulletDamage
        // is 50.
        pickUp(1);
        assertEquals(1, num(game, "weaponType"));
        frames(4);
        assertEquals(50, num(player, "bulletDamage"));
        set(player, "shielded", false);
        // The shield is cleared first, so the check shows the pickup raising it.
        pickUp(2);
        assertEquals(true, get(player, "shielded"));
    }

    @Test
    public void hitsCostLivesUnlessShieldedAndThePlayerRespawnsWithTheGun() throws Exception {
        startPlay();
        // Player and gun are moved away from the start, so the final check shows that a respawn
        // puts them back.
        press(RIGHT, () -> player.getX() == 6);
        press(DOWN, () -> num(player, "gunPosition") == 1);
        set(player, "shielded", false);
        shootPlayer();
        assertEquals(3, num(player, "lives"));
        set(player, "shielded", true);
        set(player, "shieldTimer", 0);
        // With shielded set and shieldTimer at 0, the hit leaves lives at 3.
        shootPlayer();
        assertEquals(3, num(player, "lives"));
        set(player, "shielded", false);
        set(player, "lives", 1);
        set(game, "weaponType", 1);
        // Losing the last life freezes the player and resets weaponType to 0. Exactly 29 frames
        // later the player moves again with reserveLives 3, lives 4 and a shield.
        shootPlayer();
        assertEquals(true, get(player, "frozen"));
        assertEquals(0, num(game, "weaponType"));
        int frozenAt = num(game, "frameCount");
        waitFor(() -> get(player, "frozen").equals(false));
        atRest();
        assertEquals(29, num(game, "frameCount") - frozenAt);
        assertEquals(3, num(player, "reserveLives"));
        assertEquals(4, num(player, "lives"));
        assertEquals(true, get(player, "shielded"));
        assertGunBeside(0, 285);
    }

    @Test
    public void threeHundredPointsShowThePassImageAndStartLevelTwo() {
        startPlay();
        press(RIGHT, () -> player.getX() == 6);
        press(DOWN, () -> num(player, "gunPosition") == 1);
        // The score is set while the loop rests. During levelUp the pixel at (120,160) must be
        // 0x009900; level 2 then starts with the player at (0,285).
        atRest();
        set(game, "score", 300);
        waitFor(() -> get(game, "levelUp").equals(true));
        atRest();
        assertEquals(0x009900, pixel(120, 160));
        waitFor(() -> num(game, "level") == 2);
        atRest();
        assertEquals(false, get(game, "levelUp"));
        assertEquals(20, num(game, "spawnInterval"));
        assertEquals(15, num(game, "maxEnemies"));
        assertGunBeside(0, 285);
    }

    @Test
    public void theDrifterIsDrawnAndDriftsLeft() {
        startPlay();
        // The drifter appears with no test setup. The pixel at (16,19) from its corner must be
        // 0x228b22, and it moves 2 pixels left each frame.
        waitFor(() -> get(game, "drifter") != null);
        atRest();
        Sprite drifter = (Sprite) get(game, "drifter");
        int x = drifter.getX();
        assertEquals(0x228b22, pixel(x + 16, drifter.getY() + 19));
        frames(1);
        assertEquals(x - 2, drifter.getX());
    }

    /**
     * RMS record ids start at 1; each record begins with an int as written by DataOutputStream.
     */
    private static int[] records(RecordStore store) throws Exception {
        int[] scores = new int[5];
        for (int i = 0; i < 5; i++)
            scores[i] = new DataInputStream(new ByteArrayInputStream(store.getRecord(i + 1))).readInt();
        return scores;
    }

    @Test
    public void theLastLifeLostEndsTheGameAndRanksTheScore() throws Exception {
        startPlay();
        RecordStore store = (RecordStore) get(get(game, "scores"), "store");
        assertEquals("高分榜", store.getName());
        assertArrayEquals(new int[5], records(store));
        int[] table = {500, 300, 200, 100, 0};
        for (int i = 0; i < 5; i++) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            new DataOutputStream(bytes).writeInt(table[i]);
            store.setRecord(i + 1, bytes.toByteArray(), 0, 4);
        }
        // A score of 250 ranks between 300 and 200, so 0 drops off the table. The game-over pixel
        // at (120,160) must be 0x990000 before the main menu returns.
        loseWith(250);
        assertEquals(0x990000, pixel(120, 160));
        waitFor(() -> state() == 3);
        assertArrayEquals(new int[] {500, 300, 250, 200, 100}, records(store));
        press(SELECT, () -> state() == 4);
        // The field is read again after the new game starts, so the helpers act on the sprite the
        // game now holds.
        player = (Sprite) get(game, "player");
        // A score of 50 is below the lowest entry of 100, so the table stays unchanged.
        loseWith(50);
        waitFor(() -> state() == 3);
        assertArrayEquals(new int[] {500, 300, 250, 200, 100}, records(store));
    }

    private void loseWith(int score) throws Exception {
        // The fields are set while the loop rests, so the standing shot meets a player on the last
        // life with no reserve and no shield.
        atRest();
        set(game, "score", score);
        set(player, "reserveLives", 0);
        set(player, "lives", 1);
        set(player, "shielded", false);
        shootPlayer();
    }
}
