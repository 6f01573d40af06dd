/*
 * Abstract parent type that exposes a position, a size and an event entry taking an id, two int
 * parameters and a sender.
 */
package com.pelreren.fw;

/**
 * フェーズとコンポーネントの共通の親です。
 * Component は親の位置と大きさを読み、イベントを親へ渡します。
 */
public abstract class ComponentBase {
	public abstract int getX();
	public abstract int getY();
	public abstract int getWidth();
	public abstract int getHeight();
	public abstract boolean event(int eventId, int wParam, int lParam, Object sender);
}
