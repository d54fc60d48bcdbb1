import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * MainCanvas: 
 * Главный экран игры. Загружает звуки и запускает {@link SoundPlayer}, 
 * открывает заставку {@link SplashCanvas} и демонстрацию инструкций 
 * {@link CutsceneCanvas} и переключает их по командам клавиши -7.
 */
final class MainCanvas extends Canvas implements CommandListener {
	/**
	 * Генератор случайных чисел (вспышки заставки).
	 */
	static Random random = new Random();
	/**
	 * Координаты (x, y) кадров четырёх элементов стола на фоне: 
	 * [элемент][0 – отпущен, 1 – нажат]. Элементы 0 и 2 нажимаются вместе (32), 1 и 3 – вместе (33).
	 */
	static int offsets[][][] = { { { 46, 300 }, { 46, 294 } }, { { 86, 300 }, { 86, 294 } },
			{ { 26, 262 }, { 28, 262 } }, { { 126, 262 }, { 124, 262 } } };
	/**
	 * Приоритеты «коротких» звуков /s0 ... /s34: звук не прерывает звук с большим приоритетом.
	 */
	static int soundPriorities[] = { 2, 2, 2, 2, 2, 3, 3, 3, 3, 3, 1, 1, 1, 1, 1, 4, 4, 4, 4, 4,
			2, 2, 2, 2, 2, 3, 3, 3, 3, 3, 5, 5, 5, 5, 5 };
	/**
	 * Названия мелодий в порядке {@link SoundPlayer#midiResources}: 
	 * код q, мелодия q и строка q заставки соответствуют друг другу.
	 */
	String labels[] = { "Title", "Short", "Instructions", "Ball lost", "Ball shot" };
	/**
	 * Звуковая подсистема.
	 */
	SoundPlayer soundPlayer;
	/**
	 * MIDlet, на дисплей которого выводятся экраны.
	 */
	private Club midlet;
	/**
	 * Команда клавиши -7 для заставки и демонстрации.
	 */
	private Command skip = new Command("Skip", Command.OK, 1);
	/**
	 * Последняя открытая заставка (null после освобождения).
	 */
	private SplashCanvas splash;
	/**
	 * Последняя открытая демонстрация инструкций (null после освобождения).
	 */
	CutsceneCanvas cutscene;
	/**
	 * Фон стола, мяч и кадры четырёх элементов стола для демонстрации.
	 */
	private Image table;
	private Image ball;
	/**
	 * Indexed [element][0 released, 1 pressed], the same as offsets.
	 */
	private Image frames[][];
	/**
	 * Пауза: пока true, «короткие» звуки не воспроизводятся.
	 */
	private boolean paused;
	/**
	 * Выход из игры: экраны больше не открываются.
	 */
	private boolean exiting;

	MainCanvas(Club midlet) {
		this.midlet = midlet;
		soundPlayer = new SoundPlayer(this);
	}
/**
 * Загружает звуки и изображения стола, запускает поток {@link SoundPlayer#worker} 
 * и открывает заставку с музыкой.
 */
	void start() {
		// Sounds are loaded before the worker thread starts, so the thread never sees them
		// half-loaded.
		soundPlayer.loadSounds();
		(soundPlayer.worker = new Thread(soundPlayer)).start();
		table = loadImage("/table.png");
		ball = loadImage("/ball.png");
		// Frame files are named "/frame" + element + state, so frame21.png is element 2 pressed. A
		// file that fails to load leaves a null entry.
		frames = new Image[4][2];
		for (int i = 0; i < 4; i++)
			for (int j = 0; j < 2; j++)
				frames[i][j] = loadImage("/frame" + i + j + ".png");
		// -1 opens the ordinary splash with no selected line.
		openSplash(true, -1);
	}
/**
 * Открывает новую заставку с выбранным пунктом index (-1 – обычная заставка).
 */
	private void openSplash(boolean playMusic, int index) {
		splash = new SplashCanvas(this, playMusic);
		splash.setCommandListener(this);
		splash.registerCommand(skip, -7);
		Display.getDisplay(midlet).setCurrent(splash);
		splash.startWithSelection(index);
	}
/**
 * Клавиша -7: заставка завершается, а демонстрация останавливается и открывается заставка.
 */
	public void commandAction(Command c, Displayable d) {
		// Only the splash and the demo get this listener, so anything else is cast to
		// CutsceneCanvas.
		if (d instanceof SplashCanvas)
			((SplashCanvas) d).finish();
		else {
			((CutsceneCanvas) d).stopScript();
			openSplash(true, -1);
		}
	}
/**
 * Заставка завершилась: открывается демонстрация инструкций с её мелодией (2), кроме как при выходе.
 */
	void onSplashDone() {
		// stopAll sets exiting before it finishes the splash, so a splash ending during exit opens
		// no demo.
		if (exiting)
			return;
		cutscene = new CutsceneCanvas(this, table, ball, frames);
		cutscene.setCommandListener(this);
		cutscene.registerCommand(skip, -7);
		Display.getDisplay(midlet).setCurrent(cutscene);
		cutscene.startScript();
		playMelody(2);
	}
/**
 * Набран код q: демонстрация останавливается, открывается заставка с мигающей строкой q 
 * и играет мелодия q.
 */
	void onPatternMatched(int q) {
		// cutscene must already be set here, or this throws.
		cutscene.stopScript();
		openSplash(false, q);
		// q indexes both labels and melodies, so it must be 0..4.
		playMelody(q);
	}
/**
 * Ставит в очередь мелодию n.
 */
	void playMelody(int n) {
		// Command 2 plays a melody. Command 1 (see stopAll) stops every sound and melody.
		soundPlayer.enqueue(2, n);
	}
/**
 * Останов: завершает заставку или демонстрацию и останавливает все звуки.
 */
	void stopAll() {
		// This is set first so that finishing the splash below cannot lead to a new screen.
		exiting = true;
		if (splash != null)
			splash.finish();
		if (cutscene != null)
			cutscene.stopScript();
		soundPlayer.enqueue(1, 0);
	}
/**
 * Освобождает экраны и изображения.
 */
	void release() {
		splash = null;
		cutscene = null;
		table = null;
		ball = null;
		frames = null;
	}

	protected void hideNotify() {
		// paused follows only this canvas, so it stays true while the splash or demo covers it.
		paused = true;
	}

	protected void showNotify() {
		paused = false;
	}
/**
 * Главный экран виден только до открытия заставки: он очищается.
 */
	protected void paint(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, getWidth(), getHeight());
	}
/**
 * True, пока главный экран на паузе: «короткие» звуки не воспроизводятся.
 */
	static boolean isSoundBlocked(MainCanvas canvas) {
		return canvas.paused;
	}
/**
 * Квадратный корень в формате с фиксированной точкой (10 бит дробной части): целый корень из x << 10.
 */
	static long sqrt(long x) {
		// x is itself fixed point, so 4.0 = 4096 gives 2048 = 2.0. A negative x gives NaN, which
		// casts to 0. x of 2^53 or more overflows the shift.
		return (long) Math.sqrt((double) (x << 10));
	}
/**
 * Изображение из ресурса name (или null).
 */
	static Image loadImage(String name) {
		try {
			// Any failure gives null, so callers must allow a missing image.
			return Image.createImage(name);
		} catch (Exception exception) {
			return null;
		}
	}
/**
 * Все байты ресурса name (или null).
 */
	static byte[] openResource(String name) {
		try {
			// A missing resource gives a null stream. The read then throws, and null is returned.
			InputStream inputstream = MainCanvas.class.getResourceAsStream(name);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			for (int b; (b = inputstream.read()) >= 0;)
				bytes.write(b);
			inputstream.close();
			return bytes.toByteArray();
		} catch (Exception exception) {
			return null;
		}
	}
}
