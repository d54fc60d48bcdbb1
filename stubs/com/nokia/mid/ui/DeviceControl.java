package com.nokia.mid.ui;

/**
 * Заглушка: подсветка телефона Nokia. Настоящий класс принадлежит телефону
 * и нигде не распространяется; у эмулятора подсветки нет, поэтому вызов ничего не делает.
 */
public final class DeviceControl {
	private DeviceControl() {
	}
/**
 * Включает подсветку с номером num на уровень level (здесь ничего не делает).
 */
	public static void setLights(int num, int level) {
	}
}
