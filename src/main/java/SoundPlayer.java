import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * SoundPlayer: 
 * Унифицированная подсистема воспроизведения звуков и MIDI-мелодий. 
 * Загружает все «короткие» звуки (sounds) и MIDI-файлы (midiData), 
 * обеспечивает воспроизведение и управление ими.
 */
final class SoundPlayer implements SoundListener, Runnable {
  	/**
  	 * «Короткие» звуки, загружаемые из ресурсов /s0 ... /s34.
  	 */
	public Sound sounds[];
  	/**
  	 * Прослушиватель для освобождения ссылки на текущий воспроизводимый MIDI.
  	 */
	public PlayerListener playerListener;
  	/**
  	 * Массив плееров; используется только элемент 0.
  	 */
	public Player midiPlayers[];
  	/**
  	 * Содержит имена MIDI-ресурсов и их MIME-тип ("/title2_small.mid", "audio/midi" и т.д.)
  	 */
	public String midiResources[][];
  	/**
  	 * Байтовое представление каждой MIDI-мелодии.
  	 */
	public byte midiData[][];
  	/**
  	 * Размер в байтах каждого из 5 MIDI-файлов.
  	 */
	public int midiSizes[];
  	/**
  	 * Указывает, какой из «коротких звуков» уже воспроизводится (или -1, если не занято).
  	 */
	public int currentSoundIndex;
  	/**
  	 * Ссылка на текущий запущенный MIDI-плеер (если ненулевое – что-то играет). 
  	 */
	public Player currentMidi;
  	/**
  	 * Управляет циклом обработки очереди, работает до выхода из программы,
  	 */
	Thread worker;
 	/**
 	 *	Хранится целое значение часть которого служит под типа сообщения, оставшаяся часть -- это сами данные
 	 */
	private int soundsToPlay[];
 	/**
  	 * используется для индексации массива {@link #soundsToPlay} и отслеживания количества элементов в очереди.
  	 */
	private int queueLength;
 	/**
 	 * Ссылка на владеющий экземпляр {@link MainCanvas}, для доступа к приоритетам 
 	 * звуков {@link MainCanvas#soundPriorities} и проверке {@link MainCanvas#isSoundBlocked}.
 	 */
	private final MainCanvas owner;

 /**
  * Остановка воспроизведения текущей MIDI-мелодии
  */
	private void stopMidi() {
		// Errors from stop or close are dropped. The reference stays set after close, so a later
		// call reaches the same player again.
		if (midiPlayers[0] != null)
			try {
				midiPlayers[0].stop();
				midiPlayers[0].close();
			} catch (Exception exception) {
			}
	}
/**
 * Загружает все «короткие» звуки (sounds[]) из ресурсов (/s0, /s1, ... /s34).
 * 
 * Загружает все 5 MIDI-файлов (midiData[]) в память (чтобы воспроизводить сразу 
 * по требованию, без повторной загрузки). 
 * 
 * 1.
 * Для каждого  sounds[i] вызывается setSoundListener(this), чтобы обрабатывать 
 * события SoundListener.soundStateChanged(...).
 * 
 * Параметры setGain(255) задают максимальную громкость для каждого звука.
 * 
 * Далее создаётся PlayerEndListener, который позволяет обрабатывать события 
 * завершения воспроизведения MIDI-мелодии, и массив midiPlayers[] 
 * (сами плееры создаются позже, при воспроизведении).
 * 
 * 2.
 * Затем в try-catch: для каждого файла (например, "/title2_small.mid") открываем 
 * поток (InputStream), считываем весь файл в массив midiData[j]. Если возникает 
 * ошибка – просто пропускаем. 
 */
public final void loadSounds() {
		// Loads 35 sounds, /s0 to /s34. Indices sent to enqueue with message 0 must stay below 35.
		sounds = new Sound[35];
		for (int i = 0; i < sounds.length; i++) {
			sounds[i] = new Sound(
					MainCanvas.openResource("/s" + i), 1);
			sounds[i].setSoundListener(this);
			sounds[i].setGain(255);
		}
		playerListener = new PlayerEndListener(this);
		midiPlayers = new Player[midiResources.length];
		for (int i = 0; i < midiPlayers.length; i++)
			try {
				InputStream inputstream = getClass().getResourceAsStream(
						midiResources[i][0]);
				// Any failure is ignored. The entry may stay null or keep only the bytes read so
				// far, with the rest zero.
				midiData[i] = new byte[midiSizes[i]];
				int n = 0, r;
				// read may return fewer bytes than asked, so the loop repeats until the declared
				// size is reached or the stream ends.
				while (n < midiSizes[i] && (r = inputstream.read(midiData[i], n, midiSizes[i] - n)) > 0)
					n += r;
				inputstream.close();
			} catch (Exception exception) {
			}
	}
/**
 * Метод интерфейса SoundListener.
 *	Когда состояние какого-либо Sound изменяется, вызывается soundStateChanged(...). 
 *	Если новое состояние (state) равно 1 (звук остановлен), сбрасываем 
 *	currentSoundIndex = -1, что значит: одиночный звук больше не играет. 
 * @param sound
 * @param state
 * 
 */
	public final void soundStateChanged(Sound sound, int state) {
		// Any sound that stops frees the slot, even if it is not the current one.
		if (state == 1)
			currentSoundIndex = -1;
	}
/**
 * Конструктор, принимающий ссылку на весь MainCanvas. 
 * Задаёт начальные значения:
 * 
 * currentSoundIndex в -1 (ничего не играет).
 * 
 * midiResources – двумерный массив строк, где каждая строка содержит имя 
 * ресурса (MIDI-файла) и его MIME-тип ("audio/midi").
 * 
 * В midiSizes[] пишем размеры (байты) для каждого из 5 файлов. 
 * Массив midiData[][] – для хранения считанных байтов. 
 * 
 */
	public SoundPlayer(MainCanvas owner) {
		this.owner = owner;
		currentSoundIndex = -1;
		midiResources = (new String[][] { { "/title2_small.mid", "audio/midi" },
				{ "/short.mid", "audio/midi" },
				{ "/instructions.mid", "audio/midi" },
				{ "/balllost.mid", "audio/midi" },
				{ "/ballshot.mid", "audio/midi" } });
		midiData = new byte[midiResources.length][];
		// Sizes follow the order of midiResources. A value smaller than the file cuts the melody
		// short.
		midiSizes = (new int[] { 11890, 3535, 13997, 1812, 1857 });
		currentMidi = null;
		worker = null;
		// enqueue keeps one slot free, so a pass handles at most 31 commands.
		soundsToPlay = new int[32];
		queueLength = 0;
	}
/**
 * Запускает цикл while (worker != null). Каждые 10 мс проверяются команды.
 * В блоке синхронизации по объекту soundsToPlay происходит обход массива от 0 до queueLength.
 * Снимаем «младшие 2 бита» (N & 3), чтобы узнать тип команды:
 * 
 * 0 – играть «короткий» звук по индексу N >> 2, если не играет MIDI и его приоритет 
 * не ниже приоритета текущего звука.
 * 
 * 1 – остановить все звуки и MIDI.
 * 
 * 2 – остановить текущее MIDI, за тем запустить MIDI-мелодию с индексом N >> 2.
 * 
 * 3 – просто остановить MIDI.
 * 
 * Остальные биты (N >> 2) – данные команды.
 * После обработки всех записей очередь сбрасывается (queueLength = 0).
 */
public final void run() 
    {
        do
        {
            if(worker == null)
                break;
            // The whole queue is processed under the lock, so enqueue blocks while this runs,
            // including while a MIDI player is created.
            synchronized(soundsToPlay)
            {
                for(int i = 0; i < queueLength; i++)
                {
                    int message = soundsToPlay[i] & 3;
                    // enqueue rejects negative data, so this shift always gives a non-negative
                    // index.
                    int data = soundsToPlay[i] >> 2;
                    switch(message)
                    {
                    case 0:
                        // Short sounds requested while MIDI plays are dropped, not deferred,
                        // because the queue is cleared after the pass.
                        if(currentMidi != null || MainCanvas.isSoundBlocked(owner))
                            break;
                        stopMidi();
                        // Equal priority replaces the current sound. An index of -1 means no sound
                        // is playing.
                        if(currentSoundIndex < 0 || MainCanvas.soundPriorities[data] >= MainCanvas.soundPriorities[currentSoundIndex])
                        {
                            sounds[data].play(1);
                            currentSoundIndex = data;
                        }
                        break;

                    case 1:
                        stopMidi();
                        for(int j = 0; j < sounds.length; j++)
                            sounds[j].stop();

                        break;

                    case 2:
                        stopMidi();
                        try
                        {
                            // An out-of-range melody index is ignored, but the current MIDI has
                            // already been stopped.
                            if(data >= midiData.length)
                                break;
                            midiPlayers[0] = Manager.createPlayer(new ByteArrayInputStream(midiData[data]), "audio/midi");
                            midiPlayers[0].prefetch();
                            // The listener is attached before start, so a stop or end event from
                            // this player reaches it.
                            midiPlayers[0].addPlayerListener(playerListener);
                            midiPlayers[0].start();
                            // currentMidi is set only after a successful start. If anything fails,
                            // it stays null and short sounds can play.
                            currentMidi = midiPlayers[0];
                        }
                        catch(Exception exception)
                        {
                        }
                        break;

                    case 3:
                        stopMidi();
                        break;
                    }
                }
                queueLength = 0;
            }
            try
            {
                // The queue is polled every 10 ms. Clearing worker ends the thread at the next
                // loop check.
                Thread.sleep(10L);
            }
            catch(Exception exception) { }
        } while(true);
    }
/**
 * Добавление команды в очередь (тип в младших 2 битах, данные в остальных).
 * @param message
 * @param data
 */
	public final void enqueue(int message, int  data)
	{
		synchronized (soundsToPlay) {
			if (message < 0 || data < 0)
				return;
			// Entries pack the type into the low 2 bits: message 2 with data 3 becomes 2 | 12 =
			// 14. When 31 entries are waiting, new commands are dropped.
			if (queueLength + 1 < soundsToPlay.length)
				soundsToPlay[queueLength++] = message | (data << 2);
		}
	}
}
