import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * SplashCanvas: 
 * Поверхность заставки. Отображает строки {@link MainCanvas#labels} и фоновое изображение с логотипом.
 */
final class SplashCanvas extends Canvas implements Runnable
{
	/**
	 * Ссылка на объект владеющего класса для доступа к сервисам игры (например, воспроизведение звуков).
	 */
	private MainCanvas owner;
	/**
	 * Флаг завершения заставки. Если true, цикл анимации завершается.
	 */
	private boolean done;
	/**
	 * Текущий идентификатор фазы анимации или экрана 
	 * (0 – ничего; 1 – заставка с прокруткой текста и логотипа; 2 – спецэффекты; 3 – меню с мигающим выбранным пунктом).
	 */
	private int phase = 0;
	/**
	 * Индекс выбранного пункта в меню (используется в фазе 3). -1 означает, что это обычная заставка.
	 */
	private int selectedIndex = -1;
	/**
	 * Горизонтальное смещение текста и логотипа на фоне (используется для анимации «выезда» текста).
	 */
	private int offset = 0;
	/**
	 * Фоновое изображение заставки.
	 */
	private Image background = null;
	/**
	 * Логотип игры.
	 */
	private Image logo = null;
	/**
	 * Спрайт-изображение («вспышка») с кадрами шириной 33 пикселя для эффекта свечения (используется в фазе 2).
	 */
	private Image flare = null;
	/**
	 * Координаты X для 10элементов «вспышек» (случайное в фазе 2)
	 */
	private int[] sparks_x = new int[10];
	/**
	 * Координаты Y для 10элементов «вспышек» (случайное в фазе 2)
	 */
	private int[] sparks_y = new int[10];
	/**
	 * Текущий кадр анимации для 10 элементов «вспышек» (используется в фазе 2).
	 */
	private int[] sparks_frame = new int[10];
	/**
	 * Флаг мигания выбранного пункта меню (используется в фазе 3).
	 */
	private boolean blink = false;
	/**
	 * Поток (Thread), исполняющий анимацию.
	 */
	private Thread thread = null;
	/**
	 * Слушатель команд (CommandListener), который будет получать события, 
	 * если пользователь что-то выбрал (например, кнопку на экране).
	 */
	private CommandListener cmdListener = null;
	/**
	 * Хранение зарегистрированных клавиш и соответствующих команд Command
	 */
	private Hashtable cmds = new Hashtable();
 /**
  * Конструктор получает ссылку на MainCanvas, сохраняет её в поле owner, 
  * переключает Canvas в полноэкранный режим (setFullScreenMode(true)) и, 
  * если задан флаг, запускает музыку (owner.playMelody(1)).
  * @param owner
  * @param playMusic
  */
    public SplashCanvas(MainCanvas owner, boolean playMusic) 
    {
        this.owner = owner;
        setFullScreenMode(true);
		// The melody is queued from the constructor, before the animation thread starts.
		if (playMusic)
			owner.playMelody(1);
    }
  /**
     * Здесь выполняется основная логика анимации. Загружаются изображения background, 
     * flare, logo. От значения selectedIndex зависит, играть ли полноценную заставку 
     * или показывать меню с миганием выбранного пункта.
     * 
     * Если selectedIndex < 0 – это полноценная заставка (фазы 1 и 2):
     * 
     * Фаза 1: Тексты и логотип въезжают на экран со смещением offset, 
     * которое уменьшается со временем от 128 до -192.
     * 
     * Фаза 2: «Спецэффекты» – мигающие «вспышки» (flare) в случайных местах, 
     * пока не будет выставлен флаг done.
     * 
     * Если selectedIndex >= 0 – это экран меню (фаза 3):
     * 
     * Фаза 3: Отображение тех же пунктов, но с миганием выбранного. Через 3 секунды 
     * передаётся команда, зарегистрированная для клавиши -7, а если её нет – 
     * анимация завершается.
     * 
     * По окончании вызывается owner.onSplashDone() и изображения освобождаются.
     */
    public final void run() 
    {
        background = MainCanvas.loadImage("/hsbg.png");
        flare = MainCanvas.loadImage("/flare.png");
        logo = MainCanvas.loadImage("/hslogo.png");
        done = false;
        // One start time drives both the slide-in offset and nothing else. Phase 3 keeps its own
        // timer.
        long start = System.currentTimeMillis();
        if (selectedIndex < 0) 
        {
            // offset falls 1 px every 10 ms from 128 to -192, so the slide takes about 3.2 s
            // unless finish ends it early.
            for(phase = 1, offset = 128; offset >= -192 && !done;)
            {
                repaint();
                serviceRepaints();
                Thread.yield();
                offset = 128 - (int)(System.currentTimeMillis() - start) / 10;
            }
            for(int i = 0; i < sparks_frame.length; i++)
            {
                // Masking to 24 bits keeps the value non-negative before %. This gives x in 0..94,
                // y in 0..96 and a start frame in 0..15.
                sparks_x[i] = (MainCanvas.random.nextInt() & 0xffffff) % 95;
                sparks_y[i] = (MainCanvas.random.nextInt() & 0xffffff) % 97;
                sparks_frame[i] = (MainCanvas.random.nextInt() & 0xffffff) % 16;
            }
            for(phase = 2; !done; ) 
            {
                repaint();
                serviceRepaints();
                try
                {
                    // Phase 2 repaints about every 60 ms until finish sets done.
                    Thread.sleep(60);
                }
                catch(Exception exception) { }
            }
        } else
        {
            long blink_start;
            phase = 3;
            blink_start = System.currentTimeMillis();
            blink = true;
            while(!done) 
                try
                {
                    blink = !blink;
                    repaint();
                    serviceRepaints();
                    Thread.yield();
                    try
                    {
                        Thread.sleep(200);
                    }
                    catch(Exception exception) { }
                    // After 3 s this fires on every ~200 ms pass until done is set. If the
                    // listener does not call finish, the command is sent again and again.
                    if(blink_start + 3000L < System.currentTimeMillis()) 
                    {
                        Command cmd = (Command)cmds.get(new Integer(-7));
                        if(cmdListener != null && cmd != null)
                        	cmdListener.commandAction(cmd, this);
                        else
                        	done = true;
                    }
                }
                catch(Exception exception)
                {
                    // Errors are swallowed so the blinking loop keeps running.
                    Thread.yield();
                }
        }
        // onSplashDone is called from this animation thread in both branches.
        owner.onSplashDone();
        background = null;
        flare = null;
        logo = null;
        System.gc();
        // Clearing thread lets startWithSelection start a new thread later.
        thread = null;
    }
     /**
     * select the phase and show the images
     */
    public final void paint(Graphics g) 
    {
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
        int y;
        // 0xFFFFFF gives white text.
        g.setColor(16777215);
        switch(phase)
        {
        case 0:
        default:
            break;

        case 1:
            //  the first phase: show the image(background) in first
            g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
            y = 16;
            for(int i = 0; i < owner.labels.length; i++)
            {
                // Label i reaches the centre once offset drops to -32 * i, so lower labels arrive
                // later. At offset 0, label 1 is drawn at x 96.
                g.drawString("" + owner.labels[i], 64 + Math.max(0, offset + (i << 5)), y, Graphics.TOP | Graphics.HCENTER);
                y += 14;
            }

            // The logo comes in from the left. At offset 128 it is at 64 - 288 = -224, and it
            // reaches x 64 once offset drops to -160.
            g.drawImage(logo, 64 - Math.max(0, offset + 160), 152, Graphics.BOTTOM | Graphics.HCENTER);
            break;

        case 2:
            // the second phase: texts, logo and flashing flares
            g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
            y = 16;
            for(int i = 0; i < owner.labels.length; i++)
            {
                g.drawString("" + owner.labels[i], 64, y, Graphics.TOP | Graphics.HCENTER);
                y += 14;
            }

            g.drawImage(logo, 64, 152, Graphics.BOTTOM | Graphics.HCENTER);
            for(int i = 0; i < sparks_frame.length; i++)
            {
                // The clip limits drawing to one 33x31 frame of the strip.
                g.setClip(sparks_x[i], sparks_y[i], 33, 31);
                // Frames 0..4 show strip cells 0, 1, 2, 1, 0. At frame 5 the cell is -1, so the
                // strip shifts 33 px right, outside the clip, and the spark stays blank.
                g.drawImage(flare, sparks_x[i] - ((sparks_frame[i] < 3 ? sparks_frame[i] : 4 - sparks_frame[i]) * 33), sparks_y[i], Graphics.TOP | Graphics.LEFT);
                // paint advances the animation, so every repaint moves sparks on. Spark i respawns
                // only after frame 5 + 4i, with a 1-in-16 chance per repaint.
                if(++sparks_frame[i] > 5 + (i << 2) && 0 == ((MainCanvas.random.nextInt() & 0xffffff) % 16))
                {
                    sparks_x[i] = (MainCanvas.random.nextInt() & 0xffffff) % 95;
                    sparks_y[i] = (MainCanvas.random.nextInt() & 0xffffff) % 97;
                    sparks_frame[i] = 0;
                }
            }

            // Restores the full 128x160 clip after the sparks.
            g.setClip(0, 0, 128, 160);
            break;

        case 3:
            // the 3rd phase: the selected item blinks
            g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
            y = 16;
            for(int i = 0; i < owner.labels.length; i++)
            {
                // The selected label is hidden on alternate blink passes.
                if(i != selectedIndex || !blink)
                    g.drawString("" + owner.labels[i], 64, y, Graphics.TOP | Graphics.HCENTER);
                y += 14;
            }
            g.drawImage(logo, 64, 152, Graphics.BOTTOM | Graphics.HCENTER);
            break;
        }
    }
    /**
     * Запоминает выбранный пункт и запускает поток анимации, если он ещё не запущен.
     */
    public final void startWithSelection(int index) 
    {
        selectedIndex = index;
        // If the thread is already running, only selectedIndex changes. The running branch was
        // chosen when the thread started.
        if(thread == null) 
        {
            thread = new Thread(this);
            thread.start();
        }
    }
/**
 * Остановка дочернего потока
 */
    public final void finish() 
    {
        // The thread notices done only at its next loop check.
        done = true;
    }
/**
 * Установка слушателя команд CommandListener.
 */
    public final void setCommandListener(CommandListener listener)
    {
        cmdListener = listener;
    }
/**
 * Управление клавишей
 */
    public final void keyPressed(int key)
    {
        Command cmd = null;
        if((cmd = (Command)cmds.get(new Integer(key))) != null) 
            if(cmdListener != null)
            	cmdListener.commandAction(cmd, this);
    }
/**
 * Регистрирует команду; она всегда привязывается к клавише -7.
 */
    public final void registerCommand(Command cmd, int key){
        // The key argument is ignored. Each new command replaces the previous one under key -7, so
        // keyPressed reacts only to -7.
        cmds.put(new Integer(-7), cmd);
    }
}
