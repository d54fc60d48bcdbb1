import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Club extends MIDlet {
	/** 
	 * Главный экран игры.
	 */
	private MainCanvas mainCanvas;
	/** 
	 * Флаг запуска.
	 */
	private boolean started = false;
/**
 * Инициализация переменной {@link #mainCanvas}.
 */
	public Club() {
		mainCanvas = new MainCanvas(this);
	}
/**
 * При первом вызове включает подсветку, выводит {@link #mainCanvas} на экран и запускает его.
 * Флаг запуска выставляется в значение true.
 */
	public void startApp() {
		// startApp can run again after pauseApp, so this flag keeps the canvas from being shown
		// and started a second time.
		if (!started) {
			DeviceControl.setLights(0, 100);
			Display.getDisplay(this).setCurrent(mainCanvas);
			mainCanvas.start();
			started = true;
		}
	}
/**
 * Симуляция приостанавливается.
 */
	public void pauseApp() {
		if (mainCanvas != null)
			mainCanvas.hideNotify();
	}
/**
 * Освобождение ресурсов. Останов симуляции. Освобождение параметра {@link SoundPlayer#worker }.
 */
	public void destroyApp(boolean unconditional) {
		mainCanvas.stopAll();
		mainCanvas.release();
		// SoundPlayer.run leaves its loop once worker is null, so this line ends the sound thread.
		mainCanvas.soundPlayer.worker = null;
		notifyDestroyed();
	}
}
