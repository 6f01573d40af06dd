/*
 * Logging calls that accept a message and discard it, producing no output.
 */
package com.pelreren.fw;

public class Log {
	// ログ出力は行わない
	public static void e(String log) {
	}
	public static void w(String log) {
	}
	public static void i(String log) {
	}
	public static void d(String log) {
	}
	public static void v(String log) {
	}
}
