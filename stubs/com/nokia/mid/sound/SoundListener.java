package com.nokia.mid.sound;

/**
 * Заглушка: слушатель звуков телефона Nokia. Настоящий интерфейс принадлежит телефону.
 */
public interface SoundListener {
/**
 * Вызывается при каждой смене состояния звука (0 – играет, 1 – остановлен).
 */
	void soundStateChanged(Sound sound, int event);
}
