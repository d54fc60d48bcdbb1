package com.nokia.mid.sound;

/**
 * Заглушка: звук телефона Nokia. Настоящий класс принадлежит телефону и нигде
 * не распространяется. Заглушка не издаёт звука: она хранит своё состояние
 * и сообщает слушателю о каждой его смене (0 – звук начал играть, 1 – остановлен).
 * Звук играет, пока его не остановят.
 */
public final class Sound {
	/**
	 * Текущее состояние: 0 – играет, 1 – остановлен.
	 */
	private int state = 1;
	/**
	 * Слушатель смены состояния.
	 */
	private SoundListener listener;
/**
 * Звук из данных data формата type (данные не разбираются).
 */
	public Sound(byte data[], int type) {
	}

	public void setSoundListener(SoundListener listener) {
		this.listener = listener;
	}
/**
 * Громкость 0..255 (беззвучной заглушке не нужна).
 */
	public void setGain(int gain) {
	}
/**
 * Начинает воспроизведение (loops раз).
 */
	public void play(int loops) {
		// loops is ignored: the sound stays at 0 until stop(). The Nokia Sound stops by itself
		// after its loops and reports 1.
		setState(0);
	}
/**
 * Останавливает воспроизведение.
 */
	public void stop() {
		if (state == 0)
			setState(1);
	}

	private void setState(int newState) {
		state = newState;
		if (listener != null)
			listener.soundStateChanged(this, newState);
	}
}
