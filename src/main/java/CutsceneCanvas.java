import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * CutsceneCanvas: 
 * Игровой сценарий (cutscene) – последовательность анимированных кадров, 
 * заранее «прописанных» в двумерном массиве, с перемещением мяча, 
 * переключением кадров, подсветкой ячеек и тряской экрана. 
 * Сценарий повторяется по кругу, пока его не остановят.
 */

/* 
* Команды сценария (первый элемент строки script):
* 0 – перемещение мяча из точки (x1, y1) в точку (x2, y2)
* 1 – включить нажатое состояние (32 – индекс 0, 33 – индекс 1)
* 2 – выключить нажатое состояние
* 3 – задать смещение фона (base_x, base_y)
* 4 – не обрабатывается
* 5 – пауза на заданное число миллисекунд
* 6 – зажечь перечисленные ячейки
* 7 – погасить перечисленные ячейки
* 8 – мигание перечисленных ячеек заданное число миллисекунд
* 9 – тряска экрана в направлении 32/33 (по X) или 30/31 (по Y)
*/
final class CutsceneCanvas extends Canvas implements Runnable 
{

		    /**
		     * Each row runs in order and the list wraps to the first row. Rows with command 4 have
		     * no case and do nothing. Cell numbers in commands 6, 7 and 8 are 1-based indices into
		     * lights_on, so they must be 1 to 9.
		     */
		    private int script[][] = new int[][] {{3, -44, -154}, {5, 1000}, {8, 2000, 5}, {5, 500}, {4, 8192}, {6, 5}, {0, 155, 285, 155, 135}, 
		        {7, 5}, {5, 500}, {3, -14, -154}, {5, 1000}, {8, 2000, 1, 7}, {4, 4096},
		        {0, 18, 246, 18, 266},
		        {0, 18, 266, 70, 293}, {1, 32}, {6, 1, 7}, {4, 8192},
		        {0, 76, 280, 107, 187}, {2, 32}, {7, 1, 7}, {5, 500}, {5, 1000}, {8, 2000, 3, 9}, {4, 4096},
		        {0, 125, 246, 125, 273}, {0, 125, 274, 87, 293}, {1, 33}, {6, 3, 9}, {4, 8192},
		        {0, 80, 280, 53, 187}, {2, 33}, {7, 3, 9}, {5, 500}, {5, 1000}, {8, 2000, 4}, {5, 500}, {6, 4}, {9, 32}, {7, 4}, {5, 500},
		        {5, 1000}, {8, 2000, 6}, {5, 500}, {6, 6}, {9, 33}, {7, 6}, {5, 500}, {5, 1000}, {8, 2000, 2, 8}, {5, 500}, {6, 2, 8}, {9, 30}, 
		        {7, 2, 8}, {5, 500}};
		    /**
		     * Each pattern is checked against the newest key presses, so no pattern may be longer
		     * than keyHistory (10).
		     */
		    private final int melody_sequences[][] = {
		        {
		            53, 52, 56, 52, 54, 52
		        }, {
		        53, 56, 53, 52, 56, 55, 54
		    }, {
		        55, 53, 50, 57, 54, 50, 54
		    }, {
		        51, 50, 54, 50, 51, 54, 54
		    }, {
		        53, 50, 50, 53, 55, 54, 56
		    }
		};
/**
 * «История клавиш» (для проверки 5 последовательностей клавиш).
 */
private int keyHistory[] = new int[10];
/**
 * Режим рисования (при отображении кадра).
 * 
 * 0 – ничего не рисует.
 * 
 * 1 – фон, кадры, мяч и сетка ячеек.
 * 
 * 2 – фон, кадры и сетка ячеек.
 * 
 * 3 – фон, кадры и мигающая сетка ячеек.
 * 
 * 4 – фон и кадры, сдвинутые на (drawX, drawY) для тряски (shake). 
 */
private int drawMode = 0;
/**
 * Смещение фона (base).
 */
private int base_x;
/**
 * Смещение фона (base).
 */
private int base_y;
/**
 * Текущие координаты мяча (pos) в формате с фиксированной точкой (10 бит дробной части).
 */
private int pos_x;
private int pos_y;
/**
 * Смещение фона при тряске.
 */
private int drawX;
private int drawY;
/**
 * Показывает, нажаты ли сейчас «первые» два бутона.
 */
private boolean pressed[] = new boolean[2];
/**
 * Владелец (обязывается иметь метод onPatternMatched(pattern)).
 */
private MainCanvas owner;
/**
 * Когда в true, цикл анимации прекращается (при выходе).
 */
private boolean stopped;
/**
 * Фоновое изображение.
 */
private Image background;
/**
 * Изображение мяча.
 */
private Image ball;
/**
 * Кадры для четырёх элементов в отпущенном и нажатом состоянии.
 */
private Image frames[][];
/**
 * Изображения сетки ячеек: горящей (/num1.png) и погасшей (/num2.png).
 */
private Image number_bitmaps[] = new Image[2];
/**
 * True, если в соответствующей ячейке «горит» неоновый цвет.
 */
private boolean lights_on[] = new boolean[9];
/**
 * Отдельный Thread, запускающий цикл анимации с помощью ключа script.  
 */
private Thread worker = null;
/**
 * Callback listener, который будет уведомлен события,  например, при помощи нажатия кнопки.
 */
private CommandListener cmdListener = null;
/**
 * Команды, зарегистрированные по кодам клавиш.
 */
private Hashtable cmds = new Hashtable();

/**
 * Конструктор: получает ссылку на MainCanvas и графические ассеты.
 * @param owner
 * @param background
 * @param ball
 * @param frames
 */
    public CutsceneCanvas(MainCanvas owner, Image background, Image ball, Image frames[][])
    {
        this.owner = owner;
        this.background = background;
        this.ball = ball;
        this.frames = frames;
        setFullScreenMode(true);
    }
/**
 * Загружает изображения сетки ячеек и циклически исполняет сценарий script, 
 * пока не будет выставлен флаг stopped. После этого изображения освобождаются.
 */
    public final void run()
    {
        number_bitmaps[0] = MainCanvas.loadImage("/num1.png");
        number_bitmaps[1] = MainCanvas.loadImage("/num2.png");
        // stopped is cleared here, so each new thread runs the script from the first row.
        stopped = false;
        int script_pc = 0;
        base_x = 0;
        base_y = 0;
        do
        {
            if(stopped)
                break;
            switch(script[script_pc][0])
            {
            case 0:
            {
                // Coordinates use 10 fractional bits: 155 << 10 = 158720.
                int src_x = pos_x = script[script_pc][1] << 10;
                int src_y = pos_y = script[script_pc][2] << 10;
                // Subtraction binds tighter than the shift, so this is (x2 - x1) << 10, the move
                // vector in fixed point.
                int dst_x = script[script_pc][3] - script[script_pc][1] << 10;
                int dst_y = script[script_pc][4] - script[script_pc][2] << 10;
                int duration = (int)MainCanvas.sqrt((long)dst_x * dst_x + (long)dst_y * dst_y >> 10);
                long time;
                long start = System.currentTimeMillis();
                // The move lasts (duration * 12) >> 10 ms. When that is 0, the body never runs, so
                // the divisions below never see a zero divisor. stopped is not checked, so a move
                // always finishes.
                while((time = System.currentTimeMillis() - start) < (duration * 12) >> 10)
                {
                    drawMode = 1;
                    repaint();
                    serviceRepaints();
                    Thread.yield();
                    // time is always below the divisor here, so the ball never passes the target.
                    // pos is not set to the exact end point when the loop exits.
                    pos_x = src_x + ((int)time * dst_x) / ((duration * 12) >> 10);
                    pos_y = src_y + ((int)time * dst_y) / ((duration * 12) >> 10);
                }
                break;
            }

            case 1:
                if(script[script_pc][1] == 32)
                    pressed[0] = true;
                 else if(script[script_pc][1] == 33)
                    pressed[1] = true;
                break;

            case 2:
                if(script[script_pc][1] == 32)
                    pressed[0] = false;
                 else if(script[script_pc][1] == 33)
                    pressed[1] = false;
                break;

            case 3:
                base_x = script[script_pc][1];
                base_y = script[script_pc][2];
                break;

            case 5:
            {
                drawMode = 2;
                long start = System.currentTimeMillis();
                int time = script[script_pc][1];
                repaint();
                serviceRepaints();
                Thread.yield();
                // The wait is checked in 100 ms sleeps, so a pause can run up to 100 ms long, and
                // stopped ends it within one step.
                while(!stopped && System.currentTimeMillis() < time + start)
                    try
                    {
                        Thread.sleep(100L);
                    }
                    catch(Exception exception) { }
                break;
            }

            case 8:
            {
                drawMode = 3;
                long start = System.currentTimeMillis();
                int time = script[script_pc][1];
                boolean on = true;
                while(!stopped && System.currentTimeMillis() < time + start)
                {
                    // Cell numbers start at index 2 because index 1 holds the blink duration.
                    for(int i = 2; i < script[script_pc].length; i++)
                        lights_on[script[script_pc][i] - 1] = on;
                    // The state flips with the parity of the clock in tenths of a second, so cells
                    // blink every 100 ms whatever the frame rate.
                    on = (System.currentTimeMillis() / 100L & 1L) == 0L;
                    repaint();
                    serviceRepaints();
                }

                // After blinking, every listed cell is left off.
                for(int i = 2; i < script[script_pc].length; i++)
                    lights_on[script[script_pc][i] - 1] = false;
                break;
            }

            case 6:
                // For commands 6 and 7, cell numbers start right after the command code.
                for(int i = 1; i < script[script_pc].length; i++)
                    lights_on[script[script_pc][i] - 1] = true;
                break;

            case 7:
                for(int i = 1; i < script[script_pc].length; i++)
                    lights_on[script[script_pc][i] - 1] = false;
                break;

            case 9:
            {
                drawMode = 4;
                long start = System.currentTimeMillis();
                long time;
                while((time = System.currentTimeMillis() - start) < 1000L)
                {
                    // offs falls from 33 to 0 over 1000 ms. It is masked to 0..15 and folded into
                    // 0..8 to make a triangle wave. At time 100, 900 / 30 = 30, 30 & 15 = 14, and
                    // 16 - 14 = 2.
                    int offs = (int)((1000L - time) / 30L);
                    offs &= 15;
                    if(offs > 8)
                        offs = 16 - offs;
                    int shake = script[script_pc][1];
                    // Code 32 shakes toward negative X and 33 toward positive X. Any other code
                    // leaves X at base_x. Y works the same way with 30 and 31.
                    drawX = base_x + (shake != 32 ? shake == 33 ? offs : 0 : -offs);
                    drawY = base_y + (shake != 30 ? shake == 31 ? offs : 0 : -offs);
                    repaint();
                    serviceRepaints();
                    Thread.yield();
                }

                break;
            }
            }
            // Wrapping to 0 makes the script loop until stopScript is called.
            script_pc++;
            if(script_pc >= script.length)
                script_pc = 0;
        } while(true);
        // The grid images are dropped only after the loop ends. They are loaded again on the next
        // run.
        number_bitmaps[1] = null;
        number_bitmaps[0] = null;
        System.gc();
    }
    /**
     * paint methode
     * case 0: nothing is drawn
     * case 1: background, frames, ball and light grid
     * case 2: background, frames and light grid
     * case 3: background, frames and blinking light grid
     * case 4: shifted background and frames, used to shake the screen
     */
    public final void paint(Graphics g)
    {
        switch(drawMode)
        {
        case 0:
        default:
            break;

        case 1:
            g.drawImage(background, base_x, base_y, Graphics.TOP | Graphics.LEFT);
            for(int i = 0; i < frames.length; i++)
            {
                // Even frame indices follow pressed[0] (code 32) and odd indices follow pressed[1]
                // (code 33).
                int frame = pressed[i & 1] ? 1 : 0;
                g.drawImage(frames[i][frame], base_x + MainCanvas.offsets[i][frame][0], base_y + MainCanvas.offsets[i][frame][1], Graphics.TOP | Graphics.LEFT);
            }

            // Shifting by 10 turns fixed-point positions back into whole pixels.
            g.drawImage(ball, (pos_x >> 10) + base_x, (pos_y >> 10) + base_y, Graphics.TOP | Graphics.LEFT);
            draw_lights_grid(g);
            break;

        case 2:
            g.drawImage(background, base_x, base_y, Graphics.TOP | Graphics.LEFT);
            for(int i = 0; i < frames.length; i++)
            {
                int frame = pressed[i & 1] ? 1 : 0;
                g.drawImage(frames[i][frame], base_x + MainCanvas.offsets[i][frame][0], base_y + MainCanvas.offsets[i][frame][1], Graphics.TOP | Graphics.LEFT);
            }

            draw_lights_grid(g);
            break;

        case 3:
            g.drawImage(background, base_x, base_y, Graphics.TOP | Graphics.LEFT);
            for(int i = 0; i < frames.length; i++)
            {
                int frame = pressed[i & 1] ? 1 : 0;
                g.drawImage(frames[i][frame], base_x + MainCanvas.offsets[i][frame][0], base_y + MainCanvas.offsets[i][frame][1], Graphics.TOP | Graphics.LEFT);
            }

            draw_lights_grid(g);
            break;

        case 4:
            // Shake mode draws at drawX/drawY and leaves out the ball and the cell grid.
            g.drawImage(background, drawX, drawY, Graphics.TOP | Graphics.LEFT);
            for(int i = 0; i < frames.length; i++)
            {
                int frame = pressed[i & 1] ? 1 : 0;
                g.drawImage(frames[i][frame], drawX + MainCanvas.offsets[i][frame][0], drawY + MainCanvas.offsets[i][frame][1], Graphics.TOP | Graphics.LEFT);
            }

            break;
        }
    }
/**
 * Рисует сетку 3x3 ячеек: для каждой ячейки задаётся область отсечения 
 * и выводится горящее или погасшее изображение.
 */
    private void draw_lights_grid(Graphics g)
    {
		int light = 0;
        for(int y = 0; y < 3; y++)
        {
            for(int x = 0; x < 3; x++)
            {
                int sizex = 30;
                // Rows start at y 16, 39 and 60. The middle row is 21 px high and the others 23.
                // Columns are 30 px wide, starting at x 19, 49 and 79.
                int sizey = y == 1 ? 21 : 23;
                g.setClip(19 + x * 30, 16 + (y != 2 ? y == 1 ? 23 : 0 : 44), sizex, sizey);
                // The whole image is drawn at a fixed origin, and the clip shows only this cell.
                // The lit image sits 3 px lower than the unlit one.
                g.drawImage(number_bitmaps[!lights_on[light] ? 1 : 0], 19, !lights_on[light] ? 16 : 19, Graphics.TOP | Graphics.LEFT);
                light++;
            }

        }

        // Resets the clip to a full 128x160 screen so later drawing is not cut to the last cell.
        g.setClip(0, 0, 128, 160);
    }
/**
 * Запускает анимацию. 
 */
      public final void startScript()
    {
      // Each call starts a new thread and does not check for one already running.
      worker = new Thread(this);
      worker.start();
    }
/**
 * Завершение анимации (выставляет stopped = true и сбрасывает worker = null).
 */
    public final void stopScript()
    {
        stopped = true;
        // The thread stops only at its next check of stopped, after any move or shake in progress
        // has finished.
        worker = null;
    }
/**
 * Установка слушателя команды CommandListener.
 */
  public final void setCommandListener(CommandListener listener)
    {
        cmdListener = listener;
    }
/**
 * Хранит нажатые клавиши в keyHistory, сдвигая старые значения вправо.
 * 
 * Для каждой последовательности melody_sequences[pattern] проверяется, совпадают ли 
 * последние нажатые клавиши с ней; при полном совпадении вызывается 
 * owner.onPatternMatched(pattern).
 * 
 * Затем команда, зарегистрированная для клавиши, передаётся слушателю.
 */
    public final void keyPressed(int key)
    {
        // Shifting keeps keyHistory[0] as the newest key.
        for(int i = keyHistory.length - 1; i > 0; i--)
            keyHistory[i] = keyHistory[i - 1];

        keyHistory[0] = key;
        for(int pattern = 0; pattern < melody_sequences.length; pattern++)
        {
            int i;
            // keyHistory[i] is compared with pattern[len - i - 1], so the pattern's last entry
            // must be the newest key. For a 6-note pattern, keyHistory[5] must equal its first
            // note. i ends below 0 only on a full match.
            for(i = melody_sequences[pattern].length - 1; i >= 0 && keyHistory[i] == melody_sequences[pattern][melody_sequences[pattern].length - i - 1]; i--);
            // History is not cleared on a match, and several patterns can fire on the same key.
            if(i < 0)
                owner.onPatternMatched(pattern);
        }

        Command cmd = null;
        // Keys with no registered command only feed the history.
        if((cmd = (Command)cmds.get(new Integer(key))) != null)
            if(cmdListener != null)
            	cmdListener.commandAction(cmd, this);
    }
/**
 * Регистрирует команду (Command) для клавиши key; она будет передана 
 * CommandListener при нажатии этой клавиши.
 */
  public final void registerCommand(Command command, int key)
    {
        cmds.put(new Integer(key), command);
    }
}
