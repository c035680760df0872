/*
 * Turns Android touch input into a queue of simple action entries that a frame loop reads one at a
 * time. Raw events go to notifyTouchEvent, which passes them to a GestureDetector. Its callbacks
 * queue gesture entries such as double tap, scroll and fling through prepareEvent and commitEvent.
 * Events the detector does not report as handled are queued as plain down, up, move or cancel.
 * Consecutive entries with the same action, or a move next to a scroll, merge into the last queued
 * entry instead of adding another. Each frame the caller runs startFrame, getTouchEvent and
 * endFrame in that order, while a separate drag-and-drop record follows each press from its start
 * to its end.
 */
package com.veldevo.BsSDK;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

import java.util.ArrayList;

public class BsTouchSynchronizer implements GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener
{
	public static final int ACT_DOWN = 0;
	public static final int ACT_UP = 1;
	public static final int ACT_MOVE = 2;
	public static final int ACT_CANCEL = 3;
	public static final int ACT_DOUBLE_TAP = 16;
	public static final int ACT_DOUBLE_TAP_MOVE = 17;
	public static final int ACT_FLING = 18;
	public static final int ACT_SCROLL = 19;
	public static final int NO_ACTION = -999;

	/**
	 * Shared placeholder returned when the queue is empty; commitEvent never queues it, and
	 * endFrame checks for this exact instance.
	 */
	private static final BsMotionEventWrap idleEvent = new BsMotionEventWrap(NO_ACTION,-1,-1);
	/**
	 * All state is static, so constructing another instance replaces the detector, queue and drag
	 * record for every instance.
	 */
	private static GestureDetector gestureDetector = null;
	private static BsMotionEventWrap touchEvent = idleEvent;
	private static ArrayList<BsMotionEventWrap> eventList = null;
	/**
	 * Entry being filled by the current gesture callback; notifyTouchEvent resets it to idleEvent
	 * at the start of each raw event.
	 */
	private static BsMotionEventWrap currentEvent = idleEvent;
	/**
	 * True when the incoming action merges into the last queued entry instead of adding a new one.
	 */
	private static boolean overrideEvent = false;
	private static BsMotionDragAndDrop dragAndDrop = null;

	public BsTouchSynchronizer(Context astContext)
	{
		gestureDetector = new GestureDetector(astContext, this);
		gestureDetector.setIsLongpressEnabled(false);
		eventList = new ArrayList<BsMotionEventWrap>();
		dragAndDrop = new BsMotionDragAndDrop();
	}

	public BsMotionEventWrap getTouchEvent()
	{
		return touchEvent;
	}

	public BsMotionDragAndDrop getDragAndDropEvent()
	{
		// Returns null until the drag record holds at least one event, so callers only need a null
		// check.
		if(dragAndDrop == null || dragAndDrop.getDragEventCount() == 0)
		{
			return null;
		}
		else
		{
			return dragAndDrop;
		}
	}

	public synchronized void startFrame()
	{
		// Exposes the oldest entry without removing it, so repeated calls before endFrame return
		// the same entry.
		if(eventList.isEmpty())
		{
			touchEvent = idleEvent;
		}
		else
		{
			touchEvent = eventList.get(0);
		}
	}

	public synchronized void endFrame()
	{
		// Removes the head only when startFrame exposed one. A frame that began on an empty queue
		// leaves entries added during it for the next frame.
		if(touchEvent != idleEvent)
		{
			touchEvent = idleEvent;
			eventList.remove(0);
		}
	}

	public synchronized void notifyTouchEvent(MotionEvent aeEvent)
	{
		currentEvent = idleEvent;

		BsLog.warning("m_alEventList.isEmpty() = ", Boolean.toString(eventList.isEmpty()));
		BsLog.warning("event.getAction() = ", Integer.toString(aeEvent.getAction()));
		BsLog.warning("m_alEventList.size() = ", Integer.toString(eventList.size()));

		if(eventList.size() > 0) BsLog.warning("m_alEventList.get(m_alEventList.size() - 1).getAction() = ", Integer.toString(eventList.get(eventList.size() - 1).getAction()));

		// Uses the same merge rule as prepareEvent, applied to the raw action. The platform's
		// down, up, move and cancel values are 0 to 3, matching ACT_DOWN to ACT_CANCEL. For
		// example, a queue of [DOWN, MOVE] plus a raw move merges, while a raw up adds a new
		// entry.
		overrideEvent = false;
		if(!eventList.isEmpty())
		{
			if(aeEvent.getAction() == eventList.get(eventList.size() - 1).getAction())
			{
				overrideEvent = true;
			}
			if(eventList.get(eventList.size() - 1).getAction() == ACT_SCROLL && aeEvent.getAction() == ACT_MOVE)
			{
				overrideEvent = true;
			}
			if(eventList.get(eventList.size() - 1).getAction() == ACT_MOVE && aeEvent.getAction() == ACT_SCROLL)
			{
				overrideEvent = true;
			}
		}
		BsLog.warning("overrideEvent = ", Boolean.toString(overrideEvent));

		// Only events that no callback reports as handled fall through to plain queueing; every
		// boolean callback below returns true.
		if(gestureDetector.onTouchEvent(aeEvent) != true)
		{
			int liAction;
			try
			{
				liAction = convertAction(aeEvent.getAction());
			}
			catch(IllegalArgumentException leIllAExc)
			{
				// Unsupported actions are dropped here, before the drag record or the queue is
				// touched.
				BsLog.warning("BsTouchSynchronizer", "Still unsupported action: " + aeEvent.getAction());
				return;
			}

			if(liAction == ACT_UP)
			{
				// A plain release closes the drag record, and the record is cleared if it refuses
				// the end event.
				if(!dragAndDrop.setEndEvent(new BsMotionEventWrap(ACT_UP,(int)aeEvent.getX(),(int)aeEvent.getY())))
				{
					dragAndDrop.reset();
				}
			}
			if(overrideEvent)
			{
				eventList.get(eventList.size() - 1).setFromSynchronizedEvent(aeEvent);
			}
			else
			{
				final BsMotionEventWrap teEvent;
				teEvent = new BsMotionEventWrap();
				teEvent.setValues(liAction, (int)aeEvent.getX(), (int)aeEvent.getY());
				eventList.add(teEvent);
			}
		}
	}

	/**
	 * Maps the four basic platform actions to ACT_ codes. Any other value throws, including
	 * pointer actions, whose getAction value carries a pointer index in its high bits.
	 */
	static int convertAction(int aiAction) throws IllegalArgumentException
	{
		int liOutAction;
		switch(aiAction)
		{
		case MotionEvent.ACTION_DOWN:
			liOutAction = ACT_DOWN;
			break;
		case MotionEvent.ACTION_UP:
			liOutAction = ACT_UP;
			break;
		case MotionEvent.ACTION_MOVE:
			liOutAction = ACT_MOVE;
			break;
		case MotionEvent.ACTION_CANCEL:
			liOutAction = ACT_CANCEL;
			break;
		default:
			throw new IllegalArgumentException("Unkown action to convert: " + aiAction);
		}
		return liOutAction;
	}
	
	/**
	 * Groups the gesture codes so callers can test by category: double tap counts as a press,
	 * fling as a release, and double-tap moves and scrolls as moves.
	 */
	public static boolean isDownEvent(int aiEvent)
	{
		return aiEvent == ACT_DOWN || aiEvent == ACT_DOUBLE_TAP;
	}
	
	public static boolean isUpEvent(int aiEvent)
	{
		return aiEvent == ACT_UP || aiEvent == ACT_FLING;
	}

	public static boolean isMoveEvent(int aiEvent)
	{
		return aiEvent == ACT_MOVE || aiEvent == ACT_DOUBLE_TAP_MOVE || aiEvent == ACT_SCROLL;
	}

	@Override
	public boolean onDoubleTap(MotionEvent aeEvent)
	{
		BsLog.warning("BsTouchSynchronizer", "onDoubleTap");

		dragAndDrop.startDrag(new BsMotionEventWrap(ACT_DOUBLE_TAP,(int)aeEvent.getX(),(int)aeEvent.getY()));

		// setAction runs after setFromMotionEvent, so the entry ends up with ACT_DOUBLE_TAP
		// whatever the copy stored.
		prepareEvent(ACT_DOUBLE_TAP);
		currentEvent.setFromMotionEvent(aeEvent);
		currentEvent.setAction(ACT_DOUBLE_TAP);
		commitEvent();
		return true;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent aeEvent)
	{
		BsLog.warning("BsTouchSynchronizer", "onDoubleTapEvent");

		// Only up, move and down of the second tap are queued; any other action is ignored but
		// still reported as handled.
		if(aeEvent.getAction() == MotionEvent.ACTION_UP)
		{
			prepareEvent(ACT_UP);
			currentEvent.setFromMotionEvent(aeEvent);
			commitEvent();
		}
		else if(aeEvent.getAction() == MotionEvent.ACTION_MOVE)
		{
			prepareEvent(ACT_DOUBLE_TAP_MOVE);
			currentEvent.setFromMotionEvent(aeEvent);
			currentEvent.setAction(ACT_DOUBLE_TAP_MOVE);
			commitEvent();
		}
		else if(aeEvent.getAction() == MotionEvent.ACTION_DOWN)
		{
			// If onDoubleTap already queued a double tap, prepareEvent sees the same action and
			// refreshes that entry instead of adding a second one.
			prepareEvent(ACT_DOUBLE_TAP);
			currentEvent.setFromMotionEvent(aeEvent);
			currentEvent.setAction(ACT_DOUBLE_TAP);
			commitEvent();
		}

		return true;
	}

	@Override
	public boolean onDown(MotionEvent aeEvent)
	{
		BsLog.warning("BsTouchSynchronizer", "onDown x=" + aeEvent.getX() + ", y=" + aeEvent.getY());

		dragAndDrop.startDrag(new BsMotionEventWrap(ACT_DOWN,(int)aeEvent.getX(),(int)aeEvent.getY()));

		// Within one dispatch, a double tap already set as the current entry means this press was
		// queued as ACT_DOUBLE_TAP, so no ACT_DOWN is added. The drag still starts.
		if(currentEvent.getAction() != ACT_DOUBLE_TAP)
		{
			prepareEvent(ACT_DOWN);
			currentEvent.setFromMotionEvent(aeEvent);
			commitEvent();
		}
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
	{
		BsLog.warning("BsTouchSynchronizer", "onFling x=" + e2.getX() + ", y=" + e2.getY());

		if(!dragAndDrop.setEndEvent(new BsMotionEventWrap(ACT_FLING,(int)e2.getX(),(int)e2.getY())))
		{
			dragAndDrop.reset();
		}

		prepareEvent(ACT_FLING);
		// A fling entry built by createEvent is a BsGstFling. If the entry is not that subclass,
		// the cast fails, the fling values stay unset, and the entry is committed as prepared.
		try
		{
			((BsGstFling)currentEvent).setValues(ACT_FLING, (int)e2.getX(), (int)e2.getY());
			((BsGstFling)currentEvent).setVelocity(velocityX, velocityY);
		}
		catch(ClassCastException leClassCastException)
		{
			BsLog.warning("GestureFunc","action transformed from=" + currentEvent.getAction());
		}
		commitEvent();
		return true;
	}

	@Override
	public void onLongPress(MotionEvent aeEvent)
	{
		// shall be never called, because disabled long press :)
		BsLog.warning("INFO", "onLongPress");
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
	{
		BsLog.warning("BsTouchSynchronizer ", "onScroll pointerId=" + e2.getPointerId(0) + ", pointerCount=" + e2.getPointerCount() + ", px=" + e2.getX() + ", py=" + e2.getY() + ", distanceX=" + distanceX + ", distanceY=" + distanceY);

		// Each scroll step extends the drag, and a rejected step clears the record.
		if(!dragAndDrop.addDraggingEvent(new BsMotionEventWrap(ACT_SCROLL,(int)e2.getX(),(int)e2.getY())))
		{
			dragAndDrop.reset();
		}

		prepareEvent(ACT_SCROLL);
		// The cast succeeds for scroll entries from createEvent, including the one prepareEvent
		// swaps in for a queued move.
		try
		{
			((BsGstScroll)currentEvent).setValues(ACT_SCROLL, (int)e2.getX(), (int)e2.getY());
			((BsGstScroll)currentEvent).setDistance(distanceX, distanceY);
		}
		catch(ClassCastException leClassCastException)
		{
			BsLog.warning("GestureFunc","action transformed from=" + currentEvent.getAction());
		}
		commitEvent();
		return true;
	}

	@Override
	public void onShowPress(MotionEvent aeEvent)
	{
		BsLog.warning("INFO", "onShowPress");
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent aeEvent)
	{
		BsLog.warning("BsTouchSynchronizer", "onSingleTapConfirmed");

		// Queues nothing, because the release of the tap is already queued by onSingleTapUp.
		return true;
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e)
	{
		BsLog.warning("BsTouchSynchronizer", "onSingleTapUp x=" + e.getX() + ", y=" + e.getY());

		if(!dragAndDrop.setEndEvent(new BsMotionEventWrap(ACT_UP,(int)e.getX(),(int)e.getY())))
		{
			dragAndDrop.reset();
		}

		prepareEvent(ACT_UP);
		currentEvent.setFromMotionEvent(e);
		commitEvent();
		return true;
	}

	private void prepareEvent(int aiAction)
	{
		// Decides whether the action merges into the last entry and points currentEvent at either
		// that entry or a fresh one from createEvent.
		overrideEvent = false;
		if(!eventList.isEmpty())
		{
			if(aiAction == eventList.get(eventList.size() - 1).getAction())
			{
				overrideEvent = true;
			}
			if(eventList.get(eventList.size() - 1).getAction() == ACT_SCROLL && aiAction == ACT_MOVE)
			{
				overrideEvent = true;
			}
			if(eventList.get(eventList.size() - 1).getAction() == ACT_MOVE && aiAction == ACT_SCROLL)
			{
				// A plain move entry cannot carry the scroll distance, so a scroll entry takes its place.
				eventList.set(eventList.size() - 1, createEvent(ACT_SCROLL));
				overrideEvent = true;
			}
		}
		if(!overrideEvent)
		{
			currentEvent = createEvent(aiAction);
		}
		else
		{
			currentEvent = eventList.get(eventList.size() - 1);
		}
	}
	
	private void commitEvent()
	{
		// A merged entry is already in the queue, and idleEvent is never added.
		if(currentEvent != idleEvent && !overrideEvent)
		{
			eventList.add(currentEvent);
		}
	}

	private BsMotionEventWrap createEvent(int aiAction)
	{
		BsMotionEventWrap loEvent;
		// Scroll and fling get subclasses that can hold a distance or a velocity; every other
		// action uses the plain entry.
		switch(aiAction)
		{
		case ACT_FLING:
			loEvent = new BsGstFling();
			break;
		case ACT_SCROLL:
			loEvent = new BsGstScroll();
			break;
		default:
			loEvent = new BsMotionEventWrap();
			break;
		}
		return loEvent;
	}

}
