/*
 * Each test starts the Club MIDlet in a headless MicroEmulator, takes its private MainCanvas and
 * that canvas's SoundPlayer, then presses phone keys or puts sound commands straight into the
 * SoundPlayer queue. The helpers poll the display or SoundPlayer.currentMidi with short sleeps and
 * a fixed number of tries, so a wait gives up and fails its assertion instead of hanging. Screens
 * are checked by painting the current canvas into a 128x160 image and searching rectangles for
 * exact colours. Sound tests first call quiet, so the title melody has ended and the pause flag is
 * cleared.
 */
import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.*;

/**
 * Игра на телефоне MicroEmulator (без окна): каждый тест запускает новый MIDlet Club, 
 * как его запускает телефон, и нажимает клавиши телефона.
 */
public final class ClubTest {
	/**
	 * These fields are filled again by start before every test, so no test sees another test's
	 * MIDlet.
	 */
	private Club club;
	private MainCanvas main;
	private SoundPlayer sound;

	@Before
	public void start() throws Exception {
		// Club is loaded through the system class loader, so it shares classes with the test; the
		// casts to Club and MainCanvas below rely on this.
		Headless.main(new String[] { "--appclassloader", "system", "Club" });
		club = (Club) MIDletBridge.getCurrentMIDlet();
		// mainCanvas is private in Club, hence the reflection with setAccessible.
		Field field = Club.class.getDeclaredField("mainCanvas");
		field.setAccessible(true);
		main = (MainCanvas) field.get(club);
		sound = main.soundPlayer;
	}

	/** Ждёт, пока на экране не окажется холст класса type, и возвращает его. */
	private Canvas waitFor(Class type) throws InterruptedException {
		// At most 100 tries 50 ms apart, about 5 seconds, before the assertion below decides.
		for (int i = 0; i < 100 && !type.isInstance(Display.getDisplay(club).getCurrent()); i++)
			Thread.sleep(50);
		assertTrue(type.isInstance(Display.getDisplay(club).getCurrent()));
		return (Canvas) Display.getDisplay(club).getCurrent();
	}

	/** Ждёт мелодию, отличную от old, и возвращает её. */
	private Player melodyAfter(Player old) throws InterruptedException {
		// Waits for a player that is present and is a different object from old, at most 100 × 20
		// ms = 2 s; with old == null any melody counts.
		for (int i = 0; i < 100 && (sound.currentMidi == null || sound.currentMidi == old); i++)
			Thread.sleep(20);
		assertNotNull(sound.currentMidi);
		assertNotSame(old, sound.currentMidi);
		return sound.currentMidi;
	}

	/** Ждёт конца мелодии. */
	private void melodyEnds() throws InterruptedException {
		// Gives the melody up to about 5 seconds to end and clear currentMidi.
		for (int i = 0; i < 100 && sound.currentMidi != null; i++)
			Thread.sleep(50);
		assertNull(sound.currentMidi);
	}

	/** Главный экран снова виден, мелодия заставки доиграла: «короткие» звуки не заблокированы. */
	private void quiet() throws InterruptedException {
		melodyAfter(null);
		melodyEnds();
		// The splash has hidden the main canvas and hideNotify set paused; showNotify clears it so
		// sound effects are no longer held back.
		main.showNotify();
	}

	/** Даёт звуковому потоку и заставке обработать команды. */
	private static void settle() throws InterruptedException {
		Thread.sleep(300);
	}

	/** Нажимает клавиши телефона: их получает холст на экране. */
	private void press(int keys[]) {
		// Keys go through the display, so whatever canvas is current receives them.
		for (int i = 0; i < keys.length; i++)
			MIDletBridge.getMIDletAccess(club).getDisplayAccess().keyPressed(keys[i]);
	}

	/** Что холст показывает: его кадр 128x160. */
	private static int[] shot(Canvas canvas) {
		Image image = Image.createImage(128, 160);
		if (canvas instanceof SplashCanvas)
			((SplashCanvas) canvas).paint(image.getGraphics());
		else
			((CutsceneCanvas) canvas).paint(image.getGraphics());
		int rgb[] = new int[128 * 160];
		image.getRGB(rgb, 0, 128, 0, 0, 128, 160);
		return rgb;
	}

	/** Есть ли в прямоугольнике кадра пиксель цвета color. */
	private static boolean has(int rgb[], int color, int x0, int y0, int x1, int y1) {
		for (int y = y0; y < y1; y++)
			for (int x = x0; x < x1; x++)
				if ((rgb[y * 128 + x] & 0xffffff) == color)
					return true;
		return false;
	}

	/** Видна ли строка заставки с номером i (белый текст). */
	private static boolean label(int rgb[], int i) {
		// Label i is a 14-pixel band at x 40..88; for i = 4 it spans y 72..86.
		return has(rgb, 0xffffff, 40, 16 + 14 * i, 88, 30 + 14 * i);
	}

	/** Открывает демонстрацию клавишей -7 на заставке. */
	private Canvas demo() throws InterruptedException {
		waitFor(SplashCanvas.class);
		settle();
		press(new int[] { -7 });
		return waitFor(CutsceneCanvas.class);
	}

	@Test
	public void startOpensTitleSplashWithMusic() throws Exception {
		waitFor(SplashCanvas.class);
		assertTrue(sound.worker.isAlive());
		for (int i = 0; i < 35; i++)
			assertNotNull(sound.sounds[i]);
		for (int i = 0; i < 5; i++)
			assertEquals('M', sound.midiData[i][0]);
		melodyAfter(null);
	}

	@Test
	public void titleSlidesInThenSparkles() throws Exception {
		Canvas splash = waitFor(SplashCanvas.class);
		settle();
		int early[] = shot(splash);
		// Early on, only the dark blue background may show: no white in the left half and no red
		// anywhere.
		assertTrue(has(early, 0x000040, 0, 0, 128, 160));
		assertFalse(has(early, 0xffffff, 0, 0, 64, 160) || has(early, 0xc80000, 0, 0, 128, 160));
		Thread.sleep(3200);
		boolean flare = false, arrived = false;
		for (int i = 0; i < 50 && !(flare && arrived); i++, Thread.sleep(60)) {
			int late[] = shot(splash);
			flare |= has(late, 0xffff00, 0, 0, 128, 160);
			// The arrival check needs labels 0 and 4 and the red mark near the bottom all in the
			// same frame.
			arrived |= label(late, 0) && label(late, 4) && has(late, 0xc80000, 60, 130, 68, 150);
		}
		assertTrue(flare && arrived);
	}

	@Test
	public void softKeyOnSplashOpensDemoWithItsMelody() throws Exception {
		waitFor(SplashCanvas.class);
		Player title = melodyAfter(null);
		demo();
		melodyAfter(title);
	}

	@Test
	public void demoMovesAndSoftKeyReturnsToTitle() throws Exception {
		Canvas demo = demo();
		int last = -1, moves = 0;
		for (int i = 0; i < 60 && moves < 4; i++, Thread.sleep(100)) {
			int rgb[] = shot(demo), ball = 0;
			// The first white pixel in row order stands for the ball's position; four changes in
			// that index count as movement.
			while (ball < rgb.length && (rgb[ball] & 0xffffff) != 0xffffff)
				ball++;
			if (ball < rgb.length && ball != last)
				moves++;
			last = ball < rgb.length ? ball : last;
		}
		assertEquals(4, moves);
		press(new int[] { -7 });
		waitFor(SplashCanvas.class);
	}

	@Test
	public void keyCodeBlinksItsLabelAndPlaysItsMelodyThenDemoReturns() throws Exception {
		Player title = melodyAfter(null);
		Canvas demo = demo();
		Player instructions = melodyAfter(title);
		// These are the digit key codes for 5, 4, 8, 4, 6, 4.
		press(new int[] { 53, 52, 56, 52, 54, 52 });
		Canvas splash = waitFor(SplashCanvas.class);
		melodyAfter(instructions);
		boolean shown = false, hidden = false;
		for (int i = 0; i < 10; i++, Thread.sleep(70)) {
			int rgb[] = shot(splash);
			// Across ten frames 70 ms apart, label 1 must always show while label 0 must be seen
			// both on and off.
			assertTrue(label(rgb, 1));
			shown |= label(rgb, 0);
			hidden |= !label(rgb, 0);
		}
		assertTrue(shown && hidden);
		Thread.sleep(2500);
		// A new CutsceneCanvas object must replace the old demo.
		assertNotSame(demo, waitFor(CutsceneCanvas.class));
	}

	@Test
	public void codeWithOneWrongKeyMatchesNothing() throws Exception {
		Canvas demo = demo();
		// The same code with only its last key changed must leave the demo on screen.
		press(new int[] { 53, 52, 56, 52, 54, 53 });
		settle();
		assertSame(demo, Display.getDisplay(club).getCurrent());
	}

	@Test
	public void soundEffectPlaysAndIsNotCutByLowerPriority() throws Exception {
		quiet();
		sound.enqueue(0, 30);
		// Sound 10 has priority 1 and sound 30 has priority 5, so 10 must not cut off 30.
		sound.enqueue(0, 10);
		settle();
		assertEquals(30, sound.currentSoundIndex);
		// The stub reports the stop to its listener at once, so currentSoundIndex is -1 without
		// waiting.
		sound.sounds[30].stop();
		assertEquals(-1, sound.currentSoundIndex);
		sound.enqueue(0, 10);
		settle();
		assertEquals(10, sound.currentSoundIndex);
	}

	@Test
	public void soundEffectIsHeldBackWhileMelodyPlays() throws Exception {
		quiet();
		main.playMelody(0);
		melodyAfter(null);
		sound.enqueue(0, 7);
		settle();
		assertEquals(-1, sound.currentSoundIndex);
	}

	@Test
	public void melodyPlaysToItsEnd() throws Exception {
		quiet();
		sound.enqueue(2, 3);
		assertEquals(Player.STARTED, melodyAfter(null).getState());
		melodyEnds();
	}

	@Test
	public void melodyCommandsStopAndIgnoreBadValues() throws Exception {
		Player title = melodyAfter(null);
		// Melody -1 and command -1 are both invalid and must leave the title playing.
		sound.enqueue(2, -1);
		sound.enqueue(-1, 2);
		settle();
		assertSame(title, sound.midiPlayers[0]);
		assertEquals(Player.STARTED, title.getState());
		// There are five melodies (0..4), so 5 is out of range; it closes the title, yet the
		// player array slot keeps the same object.
		sound.enqueue(2, 5);
		settle();
		assertSame(title, sound.midiPlayers[0]);
		assertEquals(Player.CLOSED, title.getState());
		sound.enqueue(2, 0);
		Player melody = melodyAfter(title);
		// Command 3 closes the current melody.
		sound.enqueue(3, 0);
		settle();
		assertEquals(Player.CLOSED, melody.getState());
	}

	@Test
	public void stopAllStopsSoundsAndMelody() throws Exception {
		quiet();
		sound.enqueue(0, 7);
		settle();
		main.playMelody(0);
		Player melody = melodyAfter(null);
		// Command 1 is the one stopAll sends.
		sound.enqueue(1, 0);
		settle();
		assertEquals(-1, sound.currentSoundIndex);
		assertEquals(Player.CLOSED, melody.getState());
	}

	@Test
	public void pauseHoldsSoundEffectsBackUntilShown() throws Exception {
		quiet();
		MIDletBridge.getMIDletAccess(club).pauseApp();
		sound.enqueue(0, 7);
		settle();
		assertEquals(-1, sound.currentSoundIndex);
		main.showNotify();
		sound.enqueue(0, 7);
		settle();
		assertEquals(7, sound.currentSoundIndex);
	}

	@Test
	public void exitStopsEverythingAndOpensNoScreen() throws Exception {
		waitFor(SplashCanvas.class);
		Player title = melodyAfter(null);
		Thread worker = sound.worker;
		// destroyApp must end the sound thread within a second, close the title melody and leave
		// no cutscene behind.
		MIDletBridge.getMIDletAccess(club).destroyApp(true);
		worker.join(1000);
		assertFalse(worker.isAlive());
		assertEquals(Player.CLOSED, title.getState());
		settle();
		assertNull(main.cutscene);
		assertNotSame(club, MIDletBridge.getCurrentMIDlet());
	}
}
