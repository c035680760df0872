/*
 * Records one drag gesture from touch events. startDrag clears earlier state and stores the down
 * event, addDraggingEvent appends moves, and setEndEvent closes the gesture. Moves are accepted
 * only between start and end. The end is accepted only after at least one move, so a press and
 * release without movement never completes.
 */
package com.veldevo.BsSDK;

import java.util.ArrayList;

/**
 * タッチイベントのドラッグ＆ドロップ情報クラス
 */
public class BsMotionDragAndDrop {
	private ArrayList<BsMotionEventWrap> draggingEvents = new ArrayList<BsMotionEventWrap>();
	private BsMotionEventWrap startDownEvent;
	private BsMotionEventWrap endUpEvent;
	private boolean completed;

	BsMotionDragAndDrop() {
		reset();
	}

	void reset() {
		draggingEvents.clear();
		startDownEvent = null;
		endUpEvent = null;
		completed = false;
	}

	void startDrag(BsMotionEventWrap startEvent) {
		reset();
		this.startDownEvent = startEvent;
	}

	/**
	 * Returns false, dropping the event, when no drag was started or it has already ended.
	 */
	boolean addDraggingEvent(BsMotionEventWrap draggingEvent) {
		boolean added = false;
		if (this.startDownEvent != null && this.endUpEvent == null) {
			BsLog.debug("BsMotionDragAndDrop", "setDraggingEvent x=" + draggingEvent.getX() + ", y=" + draggingEvent.getY());
			draggingEvents.add(draggingEvent);
			added = true;
		}
		return added;
	}

	boolean setEndEvent(BsMotionEventWrap endEvent) {
		boolean added = false;
		if (this.startDownEvent != null && this.draggingEvents.size() != 0 && this.endUpEvent == null) {
			BsLog.debug("BsMotionDragAndDrop", "setEndEvent action=" + endEvent.getAction() + ", x=" + endEvent.getX() + ", y=" + endEvent.getY());
			this.endUpEvent = endEvent;
			completed = true;
			added = true;
		}
		return added;
	}

	public boolean isCompleted() {
		return completed;
	}

	public int getDragEventCount() {
		return draggingEvents.size();
	}

	/**
	 * Returns the internal list itself, so a later reset or startDrag clears what callers hold.
	 */
	public ArrayList<BsMotionEventWrap> getDraggingEvents() {
		return draggingEvents;
	}

	public BsMotionEventWrap getStartDownEvent() {
		return startDownEvent;
	}

	public BsMotionEventWrap getEndUpEvent() {
		return endUpEvent;
	}

}
