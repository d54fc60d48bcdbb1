import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * PlayerEndListener: 
 * Прослушиватель медиапроигрывателя, обрабатывающий событие «завершение воспроизведения файла». 
 * Сбрасывает ссылку на текущий MIDI-плеер в SoundPlayer.
 */
final class PlayerEndListener implements PlayerListener {
/**
 * Ссылка на владеющий экземпляр {@link SoundPlayer}, в котором сбрасывается 
 * текущий воспроизводящийся MIDI-плеер.
 */
	private final SoundPlayer soundPlayer;
  	/**
  	 * Конструктор - инициализация ссылки на SoundPlayer.
  	 * @param soundPlayer
  	 */
	PlayerEndListener(SoundPlayer soundPlayer) {
		this.soundPlayer = soundPlayer;
	}
/**
 * Метод интерфейса PlayerListener.
 * Если событие относится к текущему плееру и означает остановку или окончание воспроизведения, 
 * то SoundPlayer.currentMidi сбрасывается в значение null. 
 * @param player
 * @param event
 * @param eventData
 */
	public final void playerUpdate(Player player, String event, Object eventData) {
		// Events from an earlier player are ignored, so a finished old player never clears the
		// reference to a newer one. Events are compared by reference with the PlayerListener
		// constants.
		if (player == soundPlayer.currentMidi && (event == PlayerListener.STOPPED || event == PlayerListener.END_OF_MEDIA))
			soundPlayer.currentMidi = null;
	}
}
