/*
 * Runs a MIDP side-scrolling shooter on a 240x320 canvas. The constructor starts one thread whose
 * loop reads the latest key code, advances the game in update(), draws in render(), then sleeps
 * 100 ms. The byte state selects the screen, and update, render and the key handling in run each
 * switch on it, so all three must agree on its values. Player bullets, enemies, enemy shots and
 * explosions live in four Vectors that both update and render add to and remove from. High scores
 * persist in a five-record store that loadScores seeds and sortScores ranks when a game ends.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Main game canvas. One thread runs input, update and render in a loop. state picks the screen
 * (see the field comment), menuState the main-menu page and pauseMenuState the pause-menu page.
 */
public final class GameScreen extends GameCanvas implements Runnable {
	/**
	 * Off-screen Graphics taken once in the constructor; render draws into it and flushGraphics
	 * pushes it to the display.
	 */
	private Graphics graphics = null;
	/**
	 * Menu images load in the constructor. Game images load later, at splash frame 10 or when the
	 * sound prompt is answered.
	 */
	private GameImages resources = null;

	/**
	 * Null until a new game starts from the main menu. update and render dereference it in state
	 * 4, which is entered only after it is assigned.
	 */
	PlayerSprite player = null;
	/**
	 * Every player bullet starts at this sprite's position.
	 */
	Sprite companion = null;
	/**
	 * Shield effect sprite, created on the first game start and reused afterwards.
	 */
	private Sprite effect = null;
	/**
	 * At most one pickup exists at a time, because a drop is rolled only while this is null.
	 */
	private Sprite pickup = null;
	/**
	 * Background sprite that drifts left; update creates it and recycles it once it leaves the
	 * screen.
	 */
	private Sprite drifter = null;

	/**
	 * Each list is read back with a cast: ItemSprite, Enemy, Shot and plain Sprite respectively.
	 * Each must therefore hold only its own type.
	 */
	private Vector playerBullets = new Vector();
	private Vector enemies = new Vector();
	private Vector enemyBullets = new Vector();
	private Vector explosions = new Vector();

	/**
	 * Random values are taken as (nextInt() >>> 1) % n. The shift clears the sign bit, so the
	 * remainder falls in 0..n-1.
	 */
	Random random = new Random();

	private InputStream midiStream = null;
	private Player music = null;
	/**
	 * The store stays null if opening it fails, and sortScores then does nothing.
	 */
	private RecordIntStore scores = null;

	// 1 sound prompt, 2 splash, 3 main menu, 4 playing, 5 pause menu
	private byte state = 1;
	/**
	 * Main-menu page: 0 is the item list, 2 the help text and 3 the music settings.
	 */
	private byte menuState = 0;
	/**
	 * Highlighted row, 0..3, shared by the main menu and the pause menu.
	 */
	private int menuIndex = 0;
	/**
	 * Pause-menu page: 0 is the list and 2 the help text. render treats 4 as a request to exit.
	 */
	private byte pauseMenuState = 0;

	boolean running = false;
	/**
	 * Counts loop passes and wraps at 100000000, so it cannot overflow. It is reset to 0 when a
	 * screen starts its timing.
	 */
	private int frameCount = 0;
	/**
	 * Input gate read by run. It is cleared after a menu key is handled and set again on release.
	 */
	boolean fireReady = true;
	/**
	 * Last pressed key, narrowed to a byte. It is 0 when no key is down.
	 */
	private byte keyCode = 0;

	/**
	 * Level runs 1..3. render advances it after the pass image.
	 */
	private int level = 1;
	private int score = 0;
	private boolean gameOver = false;
	private boolean levelUp = false;
	private boolean finished = false;
	/**
	 * Counts rendered frames while the fail, pass or win image is shown.
	 */
	private int transitionTimer = 0;
	/**
	 * 0 is the normal shot. Pickup frame 1 sets 1, and losing all lives resets it to 0. The value
	 * goes to ItemSprite as its last argument.
	 */
	private int weaponType = 0;
	/**
	 * Enemies spawn when frameCount is a multiple of this value, so a smaller value spawns them
	 * faster. A new game sets 30, then the level thresholds set 20 and 15.
	 */
	private int spawnInterval = 25;
	/**
	 * Caps the number of live enemies. It also raises the pickup drop chance, which is (25 +
	 * maxEnemies) out of 150.
	 */
	private int maxEnemies = 6;

	/**
	 * Background offset, 0 down to -239. roadScrollX moves twice as fast over the same range.
	 */
	private int scrollX = 0;
	private int roadScrollX = 0;
	private boolean musicOn = false;

/**
 * graphics must be assigned before the thread starts, because the first loop pass renders straight
 * away. The image and score loading happen earlier in the same call, so they finish first.
 */
public GameScreen() {
	// false leaves key events going to keyPressed and keyReleased. run depends on them for
	// keyCode.
	super(false);
	setFullScreenMode(true);
	resources = new GameImages();
	resources.loadMenuImages();
	scores = new RecordIntStore();
	loadScores();
	graphics = getGraphics();
	running = true;
	new Thread(this).start();
}

/**
 * Advances one step of the current screen. States 1 and 3 only tick the counter. State 2 times the
 * splash. State 4 runs the whole game step in a fixed order: auto-fire, bullet movement and hits,
 * spawning, enemies, enemy shots, player contact, respawn, pickup, drifter, level thresholds.
 */
private void update() {
	switch (state) {
	case 1:
		frameCount = ++frameCount % 100000000;
		break;
	case 2:
		frameCount = ++frameCount % 100000000;
		// Game images load at frame 10, during the splash. The menu appears after frame 30, about
		// 3 s at the 100 ms sleep.
		if (frameCount == 10) resources.loadGameImages();
		if (frameCount > 30) {
			state = 3;
			frameCount = 0;
		}
		break;
	case 3:
		frameCount = ++frameCount % 100000000;
		break;
	case 4:
		frameCount = ++frameCount % 100000000;
		player.nextFrame();
		// Auto-fire every third frame while the player is active. gunPosition 0 fires up, 1
		// up-right and 2 right. Any other value adds no bullet.
		if (player != null && !player.frozen && frameCount % 3 == 0) {
			if (weaponType == 0) {
				ItemSprite bullet = new ItemSprite(resources.tankBulletImage, 10, 10, this, 0);
				if (player.gunPosition == 0) {
					bullet.setPosition(companion.getX(), companion.getY());
					bullet.heading = 0;
					playerBullets.addElement(bullet);
				} else if (player.gunPosition == 1) {
					bullet.setPosition(companion.getX(), companion.getY());
					bullet.heading = 1;
					playerBullets.addElement(bullet);
				} else if (player.gunPosition == 2) {
					bullet.setPosition(companion.getX(), companion.getY());
					bullet.heading = 2;
					playerBullets.addElement(bullet);
				}
			} else {
				ItemSprite special = new ItemSprite(resources.tankBulletImage, 10, 10, this, 1);
				if (player.gunPosition == 0) {
					special.setPosition(companion.getX(), companion.getY());
					special.heading = 0;
					playerBullets.addElement(special);
				} else if (player.gunPosition == 1) {
					special.setPosition(companion.getX(), companion.getY());
					special.heading = 1;
					playerBullets.addElement(special);
				} else if (player.gunPosition == 2) {
					special.setPosition(companion.getX(), companion.getY());
					special.heading = 2;
					playerBullets.addElement(special);
				}
			}
		}
		if (!player.frozen) {
			// Headings move a bullet by (0,-15), (14,-15) or (15,0) per frame. It is dropped once
			// it passes y -10 or x 240.
			for (int i = 0; i < playerBullets.size(); i++) {
				ItemSprite bullet = (ItemSprite) playerBullets.elementAt(i);
				switch (bullet.heading) {
				case 0:
					bullet.move(0, -15);
					if (bullet.getY() < -10) {
						removePlayerBullet(bullet);
					}
					break;
				case 1:
					bullet.move(14, -15);
					if (bullet.getY() < -10 || bullet.getX() > 240) {
						removePlayerBullet(bullet);
					}
					break;
				case 2:
					bullet.move(15, 0);
					if (bullet.getY() < -10 || bullet.getX() > 240) {
						removePlayerBullet(bullet);
					}
					break;
				}
				if (!player.frozen) {
					// The break after the first hit means each bullet damages at most one enemy.
					for (int j = 0; j < enemies.size(); j++) {
						Enemy enemy = (Enemy) enemies.elementAt(j);
						if (enemy.collidesWith(bullet, false)) {
							Sprite sp = new Sprite(resources.hitImage, 18, 16);
							sp.setPosition(bullet.getX(), bullet.getY());
							explosions.addElement(sp);
							// Each hit takes player.bulletDamage off the enemy's health. At zero or
							// below the enemy explodes, scores 10 and may drop a pickup.
							enemy.health -= player.bulletDamage;
							if (enemy.health <= 0) {
								Sprite explosion = new Sprite(resources.explodeImage, 32, 31);
								explosion.setPosition(enemy.getX(), enemy.getY());
								explosions.addElement(explosion);
								enemies.removeElement(enemy);
								score += 10;
								// The roll is 0..149 and drops below 25 + maxEnemies. That is
								// 31/150 with 6 enemies, 40/150 with 15 and 50/150 with 25.
								if (((random.nextInt() >>> 1) % 150) < 25 + maxEnemies && pickup == null) {
									// pickupImage holds three frames side by side. The random
									// frame 0..2 decides what collecting it does.
									int frameW = resources.pickupImage.getWidth() / 3;
									int frameH = resources.pickupImage.getHeight();
									pickup = new Sprite(resources.pickupImage, frameW, frameH);
									pickup.setFrame((random.nextInt() >>> 1) % 3);
									pickup.setPosition(enemy.getX(), enemy.getY());
								}
							}
							playerBullets.removeElement(bullet);
							break;
						}
					}
				}
				// A bullet that hit no enemy can still cancel enemy shots it overlaps.
				if (playerBullets.contains(bullet)) checkBulletCollisions(bullet);
			}
		}
		// The roll 0..39 picks a type by tens: 0-9 airship (type 0), 10-19 helicopter (1), 20-29
		// plane (2), 30-39 car (3). Airship and helicopter sheets split into two frames, plane and
		// car sheets into four.
		if (frameCount % spawnInterval == 0 && enemies.size() < maxEnemies) {
			int r = (random.nextInt() >>> 1) % 40;
			if (r < 10) {
				int frameW = resources.airshipImage.getWidth() >> 1;
				int frameH = resources.airshipImage.getHeight() ;
				Enemy e = new Enemy(resources.airshipImage, frameW, frameH, this);
				e.type = 0;
				enemies.addElement(e);
			} else if (r < 20) {
				int frameW = resources.helicopterImage.getWidth() >> 1;
				int frameH = resources.helicopterImage.getHeight() ;
				Enemy e = new Enemy(resources.helicopterImage, frameW, frameH, this);
				e.type = 1;
				enemies.addElement(e);
			} else if (r < 30) {
				int frameW = resources.planeImage.getWidth() >> 2;
				int frameH = resources.planeImage.getHeight();
				Enemy e = new Enemy(resources.planeImage, frameW, frameH, this);
				e.type = 2;
				enemies.addElement(e);
			} else {
				int frameW = resources.carImage.getWidth() >> 2;
				int frameH = resources.carImage.getHeight();
				Enemy e = new Enemy(resources.carImage, frameW, frameH, this);
				e.type = 3;
				// The car (type 3) starts past the right edge at road level and only drives
				// left. It never fires.
				e.setPosition(270, 290);
				enemies.addElement(e);
			}
		}
		// Enemies move and fire before enemy shots move, and contact with the player is checked
		// last. A shot fired this frame therefore moves in the same frame.
		updateEnemies();
		updateEnemyBullets();
		checkPlayerCollision();
		// A frozen player with reserves respawns after 30 frames (at least 3 s at the 100 ms loop
		// sleep) with 4 lives and the shield on. reserveLives counts the reserves and is shown as the
		// single HUD digit.
		if (player.frozen && player.reserveLives > 0) {
			player.respawnTimer++;
			if (player.respawnTimer >= 30) {
				player.reserveLives--;
				player.setPosition(0, 285);
				player.placeCompanion(player.gunPosition);
				player.frozen = false;
				player.shielded = true;
				player.lives = 4;
				player.respawnTimer = 0;
			}
		}
		if (player != null && pickup != null) {
			// The pickup falls 10 px per frame until y reaches 290. Then it slides left 2 px per
			// frame while the player is active, and is dropped past x -30.
			if (pickup.getY() < 290) {
				pickup.move(0, 10);
			} else if (!player.frozen) {
				pickup.move(-2, 0);
			}
			if (pickup.getX() < -30) {
				pickup = null;
			}
			// Frame 0 adds 50 points and frame 1 sets weaponType to 1. Any other frame sets
			// player.shielded, which blocks life loss in the collision checks.
			if (!player.frozen && player != null && !player.frozen && pickup != null && player.collidesWith(pickup, false)) {
				if (pickup.getFrame() == 0) score += 50;
				else if (pickup.getFrame() == 1) weaponType = 1;
				else player.shielded = true;
				pickup = null;
			}
		}
		if (player != null && !player.frozen) {
			// Roll 80 of 150 each active frame. On a hit the drifter is created, or moved back to
			// (180,133) once it is past x -20, with a random frame of 1 or 2.
			int r = (random.nextInt() >>> 1) % 150;
			if (r < 80) {
				if (drifter == null) {
					drifter = new Sprite(resources.drifterImage, 32, 38);
					drifter.setFrame(((random.nextInt() >>> 1) % 2) + 1);
					switch (drifter.getFrame()) {
					case 1:
						drifter.setPosition(180, 133);
						break;
					case 2:
						drifter.setPosition(180, 133);
						break;
				}
				} else if (drifter.getX() < -20) {
					drifter.setFrame(((random.nextInt() >>> 1) % 2) + 1);
					switch (drifter.getFrame()) {
					case 1:
						drifter.setPosition(180, 133);
						break;
					case 2:
						drifter.setPosition(180, 133);
						break;
				}
				}
			}
		}
		if (player != null && !player.frozen) {
			if (drifter != null) {
				drifter.move(-2, 0);
			}
		}
		// Score thresholds set levelUp once per level: 300 points on level 1 (spawn every 20, cap
		// 15), 1000 on level 2 (every 15, cap 25), 999999 on level 3. The level itself changes in
		// render after the pass image.
		if (!gameOver && !finished) {
			switch(level) {
				case 1:
				if (score >= 300 && !levelUp) {
					levelUp = true;
					spawnInterval = 20;
					maxEnemies = 15;
			}
					break;
			case 2:
				if (score >= 1000 && !levelUp) {
					levelUp = true;
					spawnInterval = 15;
					maxEnemies = 25;
				}
				break;
			case 3:
				if (score >= 999999 && !levelUp) {
					levelUp = true;
				}
				break;
			}
		}
			break;
		}
	}


/**
 * Clears the full screen to black, then draws the current state. It also runs timers that change
 * state: explosion expiry, shield time and the fail, pass and win overlays. These count render
 * calls, one per loop pass.
 */
private void render() {
	graphics.setColor(0x000000);
	graphics.setFont(TextUtils.font);
	graphics.setClip(0, 0, 240, 320);
	graphics.fillRect(0, 0, 240, 320);
	switch (state) {
	case 2:
		// The splash is white for frames 0-14: splashImg for frames 0-7, the logo for 8-14. After
		// that the full splash picture is shown.
		if (frameCount < 15) {
			graphics.setColor(255, 255, 255);
			graphics.fillRect(0, 0, 240, 320);
			if (frameCount < 8) {
				graphics.drawImage(resources.splashImgImage, (240-resources.splashImgImage.getWidth())/2, (320-resources.splashImgImage.getHeight())/2, Graphics.TOP | Graphics.LEFT);
			} else {
				graphics.drawImage(resources.logoImage, (240-resources.logoImage.getWidth())/2, (320-resources.logoImage.getHeight())/2, Graphics.TOP | Graphics.LEFT);
			}
		} else {
			graphics.drawImage(resources.splashImage,0, 0, Graphics.TOP | Graphics.LEFT);
		}
		break;
	case 1:
		graphics.setColor(0x000000);
		graphics.fillRect(0, 0, 240, 320);
		graphics.setColor(0xff0000);
		// Sound prompt. The left label confirms and the right label declines, matching keys -6 and
		// -7 in run.
		graphics.drawString("是否開啟音效?", (240 - TextUtils.font.stringWidth("是否開啟音效?")) >> 1, 150, 0);
		graphics.drawString("是", 2, 320 - graphics.getFont().getHeight(), 0);
		graphics.drawString("否", 240 - TextUtils.font.stringWidth("否") - 2, 320 - graphics.getFont().getHeight(), 0);
		break;
	case 4:
		switch (level) {
		case 1:
			// The level picks the background and the column of the three-column highway sheet.
			drawScrollingBackground(resources.back1Image, resources.highwayImage, 0);
			break;
		case 2:
			drawScrollingBackground(resources.back2Image, resources.highwayImage, 1);
			break;
		case 3:
			drawScrollingBackground(resources.back3Image, resources.highwayImage, 2);
			break;
		}
		graphics.setClip(0, 0, 240, 320);
		if (drifter != null) {
			drifter.paint(graphics);
		}
		// A frozen player, its companion and its bullets are not drawn until respawn.
		if (!player.frozen) {
			player.paint(graphics);
			companion.paint(graphics);
		}
		if (!player.frozen) {
			for (int i = 0; i < playerBullets.size(); i++) {
				ItemSprite bullet = (ItemSprite) playerBullets.elementAt(i);
				bullet.paint(graphics);
			}
		}

		for (int i = 0; i < enemies.size(); i++) {
			Enemy enemy = (Enemy) enemies.elementAt(i);
			enemy.paint(graphics);
		}
		for (int i = 0; i < enemyBullets.size(); i++) {
			Shot enemyBullet = (Shot) enemyBullets.elementAt(i);
			enemyBullet.paint(graphics);
		}
		for (int i = 0; i < explosions.size(); i++) {
			Sprite exp = (Sprite) explosions.elementAt(i);
			exp.paint(graphics);
			exp.nextFrame();
			// Each explosion advances one frame per render and is removed on reaching its last
			// frame.
			if (exp.getFrame() >= exp.getRawFrameCount() - 1) {
				explosions.removeElement(exp);
			}
		}
		if (pickup != null) {
			pickup.paint(graphics);
		}
		// The shield effect lasts 40 rendered frames from when player.shielded was set, then
		// switches off.
		if (effect != null && player.shielded) {
			effect.setPosition(player.getX() - 5, player.getY() - 10);
			effect.paint(graphics);
			player.shieldTimer++;
			effect.nextFrame();
			if (player.shieldTimer >= 40) {
				player.shielded = false;
				player.shieldTimer = 0;
			}
		}
		graphics.drawImage(resources.lifeBarImage, 0, 0, 0);
		for (int i = 0; i < player.lives; i++) {
			graphics.drawImage(resources.lifeImage, 33 + i * (resources.lifeImage.getWidth() + 1), 5, 0);
		}
		// numberImage is a strip of ten digit glyphs. Clipping to one glyph width and shifting the
		// image left by width × digit shows that digit. For example, with 8 px glyphs the digit 3
		// is drawn at x 22 - 24.
		graphics.setClip(22, 2, resources.numberImage.getWidth() / 10, resources.numberImage.getHeight());
		graphics.drawImage(resources.numberImage, 22 - resources.numberImage.getWidth() / 10 * player.reserveLives, 2, 0);
		// Four score digits, thousands down to units. 1234 shows 1,2,3,4, and 12345 shows 2,3,4,5
		// because each digit is (score / div) % 10.
		int div = 1000;
		for (int i = 0; i < 4; i++, div /= 10) {
			graphics.setClip(63 + (i << 3), 2, resources.numberImage.getWidth() / 10, resources.numberImage.getHeight());
			graphics.drawImage(resources.numberImage, 63 + (i << 3) - resources.numberImage.getWidth() / 10 * (score / div % 10), 2, 0);
		}
		graphics.setClip(0, 0, 240, 320);
		// gameOver is set once the last reserve is used up (onPlayerHit). It shows the fail
		// image for 25 frames, then returns to the main menu with the music stopped.
		if (gameOver) {
			graphics.drawImage(resources.failImage, 120, 160, Graphics.VCENTER | Graphics.HCENTER);
			transitionTimer++;
			// After 25 fail frames the game returns to the main menu with the music stopped.
			if (transitionTimer >= 25) {
				transitionTimer = 0;
				state = 3;
				gameOver = false;
				stopMusic();
			}
		} else if (levelUp) {
			graphics.drawImage(resources.passImage, 120, 160, Graphics.VCENTER | Graphics.HCENTER);
			transitionTimer++;
			if (transitionTimer >= 20) {
				transitionTimer = 0;
				// After 20 pass frames, levels 1 and 2 advance with the player reset to (0,285),
				// shielded, and all four lists cleared. After level 3, finished is set instead.
				if (level < 3) {
					level++;
					player.setPosition(0, 285);
					player.placeCompanion(player.gunPosition);
					player.shielded = true;
					levelUp = false;
					clearSprites();
				} else {
					finished = true;
					player.shielded = true;
					levelUp = false;
					clearSprites();
				}
			}
		} else if (finished) {
			graphics.drawImage(resources.winImage, 120, 160, Graphics.VCENTER | Graphics.HCENTER);
			transitionTimer++;
			if (transitionTimer >= 20) {
				transitionTimer = 0;
				state = 3;
				finished = false;
			}
		}
		// buttonImage holds four frames side by side. Frame 0 is drawn at the bottom left.
		graphics.setClip(2, 320 - resources.buttonImage.getHeight(), resources.buttonImage.getWidth() / 4, resources.buttonImage.getHeight());
		graphics.drawImage(resources.buttonImage, 2 - (resources.buttonImage.getWidth() / 4) * 0,
		320 - resources.buttonImage.getHeight(), Graphics.TOP | Graphics.LEFT);
			break;
	case 3:
		switch (menuState) {
		case 0:
			// mainImage stacks four item rows. Row i is clipped at 20 px spacing, and the image is
			// shifted up by i row heights so only that row shows. The flag is centred behind row
			// menuIndex, and startY centres the sheet and adds 80.
			int startY = (320 - resources.mainImage.getHeight()) >> 1;
			graphics.drawImage(resources.splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			graphics.drawImage(resources.flagImage, (240 - resources.flagImage.getWidth()) / 2, startY + menuIndex * 20 - (resources.flagImage.getHeight() - resources.mainImage.getHeight() / 4) / 2 + 80, Graphics.TOP | Graphics.LEFT);
			for (int i = 0; i < 4; i++) {
				graphics.setClip((240 - resources.mainImage.getWidth()) / 2, startY + i * 20 + 80, resources.mainImage.getWidth(), resources.mainImage.getHeight() / 4);
				graphics.drawImage(resources.mainImage, (240 - resources.mainImage.getWidth()) / 2, startY + i * 20 - resources.mainImage.getHeight() / 4 * i + 80, Graphics.TOP | Graphics.LEFT);
			}
			graphics.setClip(2, 320 - resources.buttonImage.getHeight(), resources.buttonImage.getWidth() / 4, resources.buttonImage.getHeight());
			graphics.drawImage(resources.buttonImage, 2 - (resources.buttonImage.getWidth() / 4) * 0,
			320 - resources.buttonImage.getHeight(), Graphics.TOP | Graphics.LEFT);
			break;
		case 2:
			graphics.setColor(0xcacaca);
			graphics.fillRect(0, 0, 240, 320);
			// The help page is laid out with items of font height plus 5 over 280 px, and the
			// scroll bar at x 235.
			MenuList.scrollBarX = 235;
			MenuList.itemHeight = TextUtils.font.getHeight() + 5;
			MenuList.pageSize = 280 / MenuList.itemHeight;
			MenuList.paint(graphics, 120, 160, 1, 1);
			break;
		case 3:
			graphics.setColor(0xcacaca);
			graphics.fillRect(0, 0, 240, 320);
			graphics.setColor(0xa162ff);
			graphics.drawString("遊戲設置", 90, 30, 0);
			// Both options are drawn, then the current one is drawn again in dark red to highlight
			// it.
			graphics.drawString("音樂開", 96, 140, 0);
			graphics.drawString("音樂關", 96, 180, 0);
			graphics.setColor(0x9b0000);
			if (musicOn) {
				graphics.drawString("音樂開", 96, 140, 0);
			} else {
				graphics.drawString("音樂關", 96, 180, 0);
			}
		}
		// only the help and settings pages show the back button
		if (menuState == 2 || menuState == 3) {
		graphics.setClip(240 - resources.buttonImage.getWidth() / 4 - 2, 320 - resources.buttonImage.getHeight(), resources.buttonImage.getWidth() / 4, resources.buttonImage.getHeight());
			// Frame 1 of the button sheet is drawn at the bottom right as the back label.
			graphics.drawImage(resources.buttonImage, 240 - resources.buttonImage.getWidth() / 4 - 2 - (resources.buttonImage.getWidth() / 4) * 1, 320 - resources.buttonImage.getHeight(), Graphics.TOP | Graphics.LEFT);
		}
			break;
	case 5:
		switch (pauseMenuState) {
		case 0:
			graphics.drawImage(resources.splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			// Same layout as the main menu, using the rows of gameImage.
			int startY = (320 - resources.gameImage.getHeight()) >> 1;
			graphics.drawImage(resources.splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			graphics.drawImage(resources.flagImage, (240 - resources.flagImage.getWidth()) / 2, startY + menuIndex * 20 - (resources.flagImage.getHeight() - resources.gameImage.getHeight() / 4) / 2 + 80, Graphics.TOP | Graphics.LEFT);
			for (int i = 0; i < 4; i++) {
				graphics.setClip((240 - resources.gameImage.getWidth()) / 2, startY + i * 20 + 80,
				resources.gameImage.getWidth(), resources.gameImage.getHeight() / 4);
				graphics.drawImage(resources.gameImage, (240 - resources.gameImage.getWidth()) / 2, startY + i * 20 - resources.gameImage.getHeight() / 4 * i + 80, Graphics.TOP | Graphics.LEFT);
			}
			graphics.setClip(2, 320 - resources.buttonImage.getHeight(), resources.buttonImage.getWidth() / 4,
									resources.buttonImage.getHeight());
			graphics.drawImage(resources.buttonImage, 2 - (resources.buttonImage.getWidth() / 4) * 0,
							320 - resources.buttonImage.getHeight(), Graphics.TOP | Graphics.LEFT);
			break;
		case 2:
			graphics.setColor(0xcacaca);
			graphics.fillRect(0, 0, 240, 320);
			MenuList.scrollBarX = 235;
			MenuList.itemHeight = TextUtils.font.getHeight() + 5;
			MenuList.pageSize = 280 / MenuList.itemHeight;
			MenuList.paint(graphics, 120, 160, 1, 1);
			graphics.setClip(240 - resources.buttonImage.getWidth() / 4 - 2, 320 - resources.buttonImage.getHeight(), resources.buttonImage.getWidth() / 4,
								resources.buttonImage.getHeight());
			graphics.drawImage(resources.buttonImage, 240 - resources.buttonImage.getWidth() / 4 - 2 - (resources.buttonImage.getWidth() / 4) * 1,
							320 - resources.buttonImage.getHeight(), Graphics.TOP | Graphics.LEFT);
			break;
		case 4:
			MainMIDlet.instance.exitApp();
			break;
		}
		break;
	}
	// SendCanvas.paint runs last, so its output lies over every screen before the flush.
	SendCanvas.paint(graphics);
	flushGraphics();
}

/**
 * The background is drawn twice, 240 px apart, at scrollX. The highway sheet is cut into three
 * columns and laneIndex picks one. The road is tiled across 240 px plus a second row 240 px to the
 * right, so a scrolled gap is covered.
 */
private void drawScrollingBackground(Image bgImg, Image hwImg, int laneIndex) {
	graphics.drawImage(bgImg, scrollX, 0, Graphics.TOP | Graphics.LEFT);
	graphics.drawImage(bgImg, scrollX + 240, 0, Graphics.TOP | Graphics.LEFT);
	if (!player.frozen) {
		// Java's % keeps the sign, so the offset runs 0, -1, ... -239, and -240 % 240 returns it
		// to 0. Scrolling stops while the player is frozen.
		scrollX--;
		scrollX %= 240;
		roadScrollX -= 2;
		roadScrollX %= 240;
	}
	// Tile count is 240 / column width + 1. With a 40 px column that is 7 tiles, enough to cover a
	// partly scrolled edge.
	for (int i = 0; i < 240 / (hwImg.getWidth() / 3) + 1; i++) {
		graphics.setClip(hwImg.getWidth() / 3 * i + roadScrollX, bgImg.getHeight(), hwImg.getWidth() / 3, bgImg.getHeight());
		graphics.drawImage(hwImg, hwImg.getWidth() / 3 * i - (hwImg.getWidth() / 3) * laneIndex + roadScrollX, bgImg.getHeight(), Graphics.TOP | Graphics.LEFT);
	}
	for (int i = 0; i < 240 / (hwImg.getWidth() / 3) + 1; i++) {
		graphics.setClip(hwImg.getWidth() / 3 * i + roadScrollX + 240, bgImg.getHeight(), hwImg.getWidth() / 3, bgImg.getHeight());
		graphics.drawImage(hwImg, hwImg.getWidth() / 3 * i - (hwImg.getWidth() / 3) * laneIndex + roadScrollX + 240, bgImg.getHeight(), Graphics.TOP | Graphics.LEFT);
	}
}

/**
 * Only the latest key is kept. run reads it once per loop pass.
 */
protected final void keyPressed(int keyCode) {
	this.keyCode = (byte)keyCode;
}

/**
 * A release clears the key and re-arms input, so the next press is handled even on menus.
 */
protected final void keyReleased(int code) {
	keyCode = 0;
	fireReady = true;
}

private void removePlayerBullet(ItemSprite bullet) {
	playerBullets.removeElement(bullet);
}

/**
 * Every enemy shot overlapping the bullet is removed with an explosion at each position. The loop
 * keeps going, so one bullet can cancel several shots.
 */
private void checkBulletCollisions(ItemSprite playerBullet) {
	for (int i = 0; i < enemyBullets.size(); i++) {
		Shot enemyBullet = (Shot) enemyBullets.elementAt(i);
		if (enemyBullet.collidesWith(playerBullet, false)) {
			Sprite explosion = new Sprite(resources.explodeImage, 32, 31);
			explosion.setPosition(playerBullet.getX(), playerBullet.getY());
			explosions.addElement(explosion);
			explosion = new Sprite(resources.explodeImage, 32, 31);
			explosion.setPosition(enemyBullet.getX(), enemyBullet.getY());
			explosions.addElement(explosion);
			enemyBullets.removeElement(enemyBullet);
			playerBullets.removeElement(playerBullet);
		}
	}
}

/**
 * Each enemy touching the active player explodes and is removed. A life is lost only without the
 * shield, and onPlayerHit then decides whether the player dies.
 */
private void checkPlayerCollision() {
	if (!player.frozen) {
		for (int i = 0; i < enemies.size(); i++) {
			Enemy enemy = (Enemy) enemies.elementAt(i);
			if (enemy.collidesWith(player, false)) {
				Sprite explosion = new Sprite(resources.explodeImage, 32, 31);
				explosion.setPosition(enemy.getX(), enemy.getY());
				explosions.addElement(explosion);
				// Contact removes the enemy. A life is lost only when the shield (player.shielded)
				// is off.
				if (!player.shielded) {
					player.lives--;
				}
				onPlayerHit();
				enemies.removeElement(enemy);
			}
		}
	}
}

/**
 * Acts only once lives reach 0. The player freezes with an explosion offset by 5 px, and the
 * weapon resets. With no reserves left the game ends and the score is ranked. Otherwise update
 * respawns the player after 30 frames.
 */
private void onPlayerHit() {
	if (player.lives <= 0) {
		Sprite explosion = new Sprite(resources.explodeImage, 32, 31);
		explosion.setPosition(player.getX() + 5, player.getY() + 5);
		explosions.addElement(explosion);
		player.frozen = true;
		weaponType = 0;
		if (player.reserveLives <= 0) {
			gameOver = true;
			sortScores();
		}
	}
}

/**
 * Clears the four lists. The pickup and drifter are left in place.
 */
private void clearSprites() {
	enemyBullets.removeAllElements();
	enemies.removeAllElements();
	explosions.removeAllElements();
	playerBullets.removeAllElements();
}

/**
 * Each enemy's phase counter and animation advance once per frame. Cars move left 5 px, with
 * frames cycling 0..2. Other types patrol: left at speed until x < -50, then mirrored and right
 * until x > 290, then back.
 */
private void updateEnemies() {
	for (int i = 0; i < enemies.size(); i++) {
		Enemy enemy = (Enemy) enemies.elementAt(i);
		enemy.phase++;
		enemy.nextFrame();
		if (enemy.type == 3) {
			enemy.setTransform(Sprite.TRANS_NONE);
			enemy.move(-5, 0);
			if (enemy.getFrame() == 3) enemy.setFrame(0);
		} else {
			switch (enemy.direction) {
				case 0:
					enemy.move(-enemy.speed, 0);
					if (enemy.getX() < -50) {
						enemy.direction = 1;
						enemy.setTransform(Sprite.TRANS_MIRROR);
					}
					break;
				case 1:
					enemy.move(enemy.speed, 0);
					if (enemy.getX() > 290) {
						enemy.direction = 0;
						enemy.setTransform(Sprite.TRANS_NONE);
					}
					break;
			}
		}
		// Each enemy fires every 15 frames through its phase counter. Cars (type 3) never fire.
		if (enemy.phase == 15 && enemy.type != 3) {
			Shot shot = new Shot(resources.tankBulletImage, enemy.getX() + enemy.getWidth() / 2, enemy.getY() + enemy.getHeight(), 0, this);
			switch (enemy.type) {
				case 0:
					if (enemy.direction == 0) {
						shot.setFrame((random.nextInt() >>> 1) % 2 + 4);
						if (shot.getFrame() == 4) {
							shot.direction = 2;
						} else shot.direction = 0;
					} else {
						shot.setFrame((random.nextInt() >>> 1) % 2 + 4);
						if (shot.getFrame() == 4) {
							shot.direction = 2;
						} else {
							shot.direction = 1;
							shot.setTransform(Sprite.TRANS_MIRROR);
						}
					}
					break;
				case 1:
					shot.kind = 1;
					shot.setFrame(1);
					break;
				case 2:
					shot.kind = 2;
					shot.setFrame(3);
					break;
			}
			shot.setPosition(enemy.getX() + enemy.getWidth() / 2, enemy.getY() + enemy.getHeight());
			enemyBullets.addElement(shot);
			enemy.phase = 0;
		}
	}
}

/**
 * Kind 0 shots add -10 or +10 to their x velocity for directions 0 and 1. Other shots move by
 * their velocity. Shots leaving the screen are removed.
 */
private void updateEnemyBullets() {
	for (int i = 0; i < enemyBullets.size(); i++) {
		Shot enemyBullet = (Shot) enemyBullets.elementAt(i);
		switch (enemyBullet.kind) {
		case 0:
			switch (enemyBullet.direction) {
				case 0:
					enemyBullet.move(enemyBullet.velocityX - 10, enemyBullet.velocityY);
					break;
				case 1:
					enemyBullet.move(enemyBullet.velocityX + 10, enemyBullet.velocityY);
					break;
				case 2:
					enemyBullet.move(enemyBullet.velocityX, enemyBullet.velocityY);
					break;
			}
			break;
		case 1:
			enemyBullet.move(enemyBullet.velocityX, enemyBullet.velocityY);
			break;
		case 2:
			enemyBullet.move(enemyBullet.velocityX, enemyBullet.velocityY);
			break;
		}
		if (enemyBullet.getX() < -20 || enemyBullet.getX() > 240 || enemyBullet.getY() > 320) {
			removeEnemyBullet(enemyBullet);
		}
		// Below y 270 a shot has a 1-in-3 chance each frame to burst on the ground. At y 310 or
		// more it always bursts.
		if (enemyBullet.getY() > 270) {
			if (((random.nextInt() >>> 1) % 3) == 0) {
				Sprite explosion = new Sprite(resources.explodeImage, 32, 31);
				explosion.setPosition(enemyBullet.getX() - 10, enemyBullet.getY() - 5);
				explosions.addElement(explosion);
				removeEnemyBullet(enemyBullet);
			} else if (enemyBullet.getY() >= 310) {
				Sprite explosion = new Sprite(resources.explodeImage, 32, 31);
				explosion.setPosition(enemyBullet.getX() - 10, enemyBullet.getY() - 5);
				explosions.addElement(explosion);
				removeEnemyBullet(enemyBullet);
			}
		}
		// A hit on the active player costs a life unless shielded, then the shot bursts and is
		// removed.
		if (!player.frozen) {
			if (enemyBullet.collidesWith(player, false)) {
				Sprite explosion = new Sprite(resources.explodeImage, 32, 31);
				explosion.setPosition(enemyBullet.getX() - 10, enemyBullet.getY() - 5);
				if (!player.shielded) {
					player.lives--;
				}
				onPlayerHit();
				explosions.addElement(explosion);
				removeEnemyBullet(enemyBullet);
			}
		}
	}
}

private void removeEnemyBullet(Shot bullet) {
	enemyBullets.removeElement(bullet);
}

/**
 * The stream and the Player are created on the first call only and cached. Later calls reuse the
 * first track whatever name they pass. A loop count of -1 repeats the track indefinitely. Playback
 * does not start here.
 */
private void playMusic(String name) {
	if (midiStream == null) {
		midiStream = this.getClass().getResourceAsStream("/audio/" + name + ".mid");
	}
	try {
		if (music == null) {
			music = Manager.createPlayer(midiStream, "audio/midi");
		}
		music.setLoopCount(-1);
	} catch (IOException e) {
		e.printStackTrace();
	} catch (MediaException e) {
		e.printStackTrace();
	}
}

/**
 * Does nothing when no Player was created.
 */
private void startMusic() {
	try {
		if (music == null) return;
		music.start();
	} catch (MediaException e) {
		e.printStackTrace();
	}
}

private void stopMusic() {
	try {
		if (music == null) return;
		music.stop();
	} catch (MediaException e) {
		e.printStackTrace();
	}
}

/**
 * Opens the store, creating it if it does not exist. When it holds fewer than five records, five
 * records are appended, each a 4-byte int 0. In a new store these get the IDs 1..5 that sortScores
 * reads.
 */
private void loadScores() {
	try {
		scores.store = RecordStore.openRecordStore("高分榜", true);
	} catch (RecordStoreFullException e) {
		e.printStackTrace();
	} catch (RecordStoreNotFoundException e) {
		e.printStackTrace();
	} catch (RecordStoreException e) {
		e.printStackTrace();
	}
	if (scores.store != null && scores.getRecordCount() < 5) {
		for (int i = 1; i <= 5; i++) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			try {
				dos.writeInt(0);
			} catch (IOException e) {
				e.printStackTrace();
			}
			byte[] data = baos.toByteArray();
			try {
				scores.store.addRecord(data, 0, data.length);
			} catch (RecordStoreNotOpenException e) {
				e.printStackTrace();
			} catch (RecordStoreFullException e) {
				e.printStackTrace();
			} catch (RecordStoreException e) {
				e.printStackTrace();
			}
		}
	}
}

/**
 * Writes the finishing score over record 5, the lowest of the five slots, when it beats that
 * record, then sorts records 1..5 into descending order by swapping in place. For example, stored
 * 500, 300, 200, 100, 0 and a score of 250 become 500, 300, 250, 200, 100. Every swap is written
 * to the record store at once.
 */
private void sortScores() {
	// Any record access below depends on an open store, so nothing is ranked without one.
	if (scores.store == null) return;
	if (score > scores.readRecordInt(5)) scores.writeRecordInt(score, 5);
	for (int i = 1; i <= 5; i++) {
		int s1 = scores.readRecordInt(i);
		int index = i;
		int max = s1;
		// s1 always holds the value now in slot i. Each later record that beats it is swapped in,
		// so slot i ends with the largest value of slots i..5.
		for (int j = i; j <= 5; j++) {
			int s2 = scores.readRecordInt(j);
			if (max < s2) {
				max = s2;
				int temp = s1;
				index = j;
				scores.writeRecordInt(s1 = max, i);
				scores.writeRecordInt(temp, index);
			}
		}
	}
}

public final void run() {
	while (running) {
		// Input is read only when SendCanvas.keyPressed returns false and fireReady is set. A key
		// handled on a menu clears fireReady, so a held key acts once. A key release sets it again,
		// and so does a frame end with no key code kept and no keys held in getKeyStates().
		if (!SendCanvas.keyPressed(keyCode) && fireReady) {
			byte code = keyCode;
			// On every screen except the game, a handled key disarms input until release. In the
			// game a held key acts on every pass.
			if (code != 0 && state != 4) fireReady = false;
			switch (state) {
			case 3:
				switch (menuState) {
				case 0:
					switch (code) {
					// Both -6 and -5 confirm the highlighted item.
					case -6:
					case -5:
						switch (menuIndex) {
						case 0:
							SendCanvas.setRmsKey((byte) 0, "血甲戰魂");
							// A new game is reset and started only when SendCanvas.loadState
							// returns true.
							if (SendCanvas.loadState()) {
								level = 1;
								score = 0;
								gameOver = false;
								levelUp = false;
								finished = false;
								weaponType = 0;
								spawnInterval = 30;
								maxEnemies = 6;
								clearSprites();
								companion = new Sprite(resources.companionImage, 10, 10);
								// The role image holds two frames stacked vertically.
								player = new PlayerSprite(resources.roleImage, resources.roleImage.getWidth(),
								resources.roleImage.getHeight() / 2, this);
								if (effect == null) {
									effect = new Sprite(resources.superImage, resources.superImage.getWidth() / 4,
									resources.superImage.getHeight());
								}
								state = 4;
							}
							break;
						case 1:
							MenuList.reset();
							String text = TextUtils.readTextResource("/help.txt", "UTF-8");
							MenuList.items = TextUtils.splitLines(text, 220, TextUtils.font);
							menuState = 2;
							break;
						case 2:
							menuState = 3;
							break;
						case 3:
							MainMIDlet.instance.exitApp();
							break;
						}
						break;
					case -2:
						// Down wraps 3 to 0. Up uses %, which keeps the sign in Java, so -1 stays
						// -1 and is mapped back to 3.
						menuIndex = ++menuIndex % 4;
						break;
					case -1:
						menuIndex = --menuIndex % 4;
						if (menuIndex < 0) {
							menuIndex = 3;
						}
						break;
					}
					break;
				case 2:
					// The help page passes every key to MenuList to scroll. Key -7 returns to the
					// list.
					MenuList.handleKey(code);
					switch (code) {
					case -7:
						menuState = 0;
						break;
					}
					break;
				case 3:
					switch (code) {
					// Up starts the music and down stops it. Both sound-prompt answers call
					// playMusic, so a Player exists unless its creation failed.
					case -1:
						startMusic();
						musicOn = true;
						break;
					case -2:
						stopMusic();
						musicOn = false;
						break;
					case -7:
						menuState = 0;
						break;
					}
					break;
				}
				break;
			case 4:
				switch (code) {
				// The number keys 2, 4, 6 and 8 map to the same moves as the direction codes.
				case KEY_NUM2:
				case -1:
					player.handleKey(-1);
					break;
				case KEY_NUM4:
				case -3:
					player.handleKey(-3);
					break;
				case KEY_NUM6:
				case -4:
					player.handleKey(-4);
					break;
				case KEY_NUM8:
				case -2:
					player.handleKey(-2);
					break;
				// -6 pauses the game and silences the music. fireReady is cleared so the same
				// press does not act in the pause menu.
				case -6:
					stopMusic();
					state = 5;
					fireReady = false;
					break;
				}
				break;
			case 5:
				switch (pauseMenuState) {
				case 0:
					switch (code) {
					case -2:
						menuIndex = ++menuIndex % 4;
						break;
					case -1:
						menuIndex = --menuIndex % 4;
						if (menuIndex < 0) {
							menuIndex = 3;
						}
						break;
					case -6:
					case -5:
						switch (menuIndex) {
						case 0:
							// Resuming restarts the music only if it was switched on.
							if (musicOn) startMusic();
							state = 4;
							break;
						case 1:
							MenuList.reset();
							String text = TextUtils.readTextResource("/help.txt", "UTF-8");
							MenuList.items = TextUtils.splitLines(text, 220, TextUtils.font);
							pauseMenuState = 2;
							break;
						case 2:
							menuIndex = 0;
							state = 3;
							break;
						case 3:
							MainMIDlet.instance.exitApp();
							break;
						}
					}
					break;
				case 2:
					MenuList.handleKey(code);
					switch (code) {
					case -7:
					pauseMenuState = 0;
					break;
				}
					break;
				}
				break;
			case 1:
				switch (code) {
				// -7 declines sound: the track is prepared but not started. -6 prepares and starts
				// it. Both load the game images and go straight to the main menu.
				case -7:
					playMusic("start");
					state = 3;
					resources.loadGameImages();
					frameCount = 0;
					break;
				case -6:
					playMusic("start");
					startMusic();
					musicOn = true;
					state = 3;
					resources.loadGameImages();
					frameCount = 0;
					break;
				}
				break;
			}
		}
		update();
		render();
		// Input is also re-armed when no key is held and none is recorded, covering a release that
		// keyReleased did not report.
		if (getKeyStates() == 0 && keyCode == 0) fireReady = true;
		try {
			// This sleep sets the pace: every frame count in this class is one pass of at least
			// 100 ms.
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}

}
