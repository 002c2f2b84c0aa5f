/*
 * Turns Android input and device notifications into calls on an EventSink. Keys become either a
 * character or a negative code, together with modifier bits and alternate characters. Swipe motion
 * becomes touches on code 13, and a run of same-direction moves becomes an arrow code. Pointer
 * events become press, drag and release, with repeated positions dropped. Swipe calls share
 * lastDirection and repeatCount, pointer calls share lastX and lastY, and the constructor passes
 * itself to the clock's addShutdownHook.
 */
package unnamed;

import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * Translates key, swipe and pointer events into listener calls and relays control commands with
 * the clock's elapsed time. Every forward is dropped while no listener is set.
 */
public final class InputForwarder implements Handler2, ControlPort {
    private EventSink listener;
    private Clock clock;
    /**
     * Set only by sendAppEvent, and false until a type 33 event arrives.
     */
    private boolean foreground;
    /**
     * Holds the direction of the move that last changed it, where 0 means no clear direction;
     * repeatCount counts later moves in that same direction.
     */
    private int lastDirection;
    private int repeatCount;
    /**
     * Last forwarded pointer position, starting at -1 so that a first move at any non-negative
     * position is forwarded.
     */
    private int lastX;
    private int lastY;
    private KeyCharacterMap.KeyData keyData;

    public InputForwarder(Clock clock) {
        this.lastDirection = 0;
        this.repeatCount = 0;
        this.lastX = -1;
        this.lastY = -1;
        this.keyData = new KeyCharacterMap.KeyData();
        this.clock = clock;
        this.clock.addShutdownHook(this, null, null);
    }

    /**
     * Returns true when the key is consumed; type goes to the sink unchanged as the event type.
     */
    public boolean handleKey(int type, int keyCode, KeyEvent event, int count) {
        boolean handled = false;
        int code;
        String alternates;
        // ENDCALL, VOLUME_UP and VOLUME_DOWN are neither forwarded nor consumed, so the method
        // returns false for them.
        if ((keyCode != KeyEvent.KEYCODE_ENDCALL) && (keyCode != KeyEvent.KEYCODE_VOLUME_DOWN)
                && (keyCode != KeyEvent.KEYCODE_VOLUME_UP))
        {
            // getUnicodeChar gives 0 for keys with no character, so only those reach the table:
            // for example DPAD_UP sends -1, DEL sends 8, and a key missing from the table sends 0.
            code = event.getUnicodeChar();
            if (code <= 0)
            {
                code = 0;
                switch (keyCode)
                {
                    case KeyEvent.KEYCODE_SOFT_LEFT:
                        code = -6;
                        break;
                    case KeyEvent.KEYCODE_SOFT_RIGHT:
                        code = -7;
                        break;
                    case KeyEvent.KEYCODE_BACK:
                    case KeyEvent.KEYCODE_CLEAR:
                        code = 127;
                        break;
                    case KeyEvent.KEYCODE_CALL:
                        code = -10;
                        break;
                    case KeyEvent.KEYCODE_ENDCALL:
                        code = -11;
                        break;
                    case KeyEvent.KEYCODE_DPAD_UP:
                        code = -1;
                        break;
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                        code = -2;
                        break;
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                        code = -3;
                        break;
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        code = -4;
                        break;
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                        code = 13;
                        break;
                    case KeyEvent.KEYCODE_VOLUME_UP:
                        code = -13;
                        break;
                    case KeyEvent.KEYCODE_VOLUME_DOWN:
                        code = -14;
                        break;
                    case KeyEvent.KEYCODE_DEL:
                        code = 8;
                        break;
                    case KeyEvent.KEYCODE_MENU:
                        code = -9;
                        break;
                    case KeyEvent.KEYCODE_SEARCH:
                        code = -15;
                }

            }

            int time = Clock.toElapsed(event.getEventTime());

            // Bit 1 marks shift and bit 2 marks alt, so shift with alt gives 3.
            int modifiers = 0;
            if (event.isShiftPressed()) {
                modifiers |= 1;
            }
            if (event.isAltPressed()) {
                modifiers |= 2;
            }
            // When the key has a meta table, its entries at indexes 2 and 3 are lowercased and
            // offered as alternates, skipping any entry equal to code and a second entry equal to
            // the first. For example, code 'q' with entries '1' and '1' gives "1", and if nothing
            // is left the result is null.
            if ((event.getKeyData(this.keyData)) && (this.keyData.meta != null))
            {
                char[] meta = this.keyData.meta;

                char[] chars = new char[2];
                int altCount = 0;

                char lowerFirst = Character.toLowerCase(meta[2]);
                char lowerSecond = Character.toLowerCase(meta[3]);
                if (lowerFirst != code) {
                    chars[(altCount++)] = lowerFirst;
                }
                if ((lowerSecond != code) && (lowerSecond != lowerFirst)) {
                    chars[(altCount++)] = lowerSecond;
                }

                alternates = altCount > 0 ? String.valueOf(chars, 0, altCount) : null;
            } else {
                alternates = null;
            }
            if (this.listener != null) {
                this.listener.onKey(type, code, keyCode, modifiers, 1, time, alternates);
            }

            // CALL is reported but left unconsumed, so it returns false.
            if (keyCode != KeyEvent.KEYCODE_CALL) handled = true;
        }
        return handled;
    }

    /**
     * Returns true for down, up and any action other than move, and for a move only when it emits
     * an arrow. Down and up are sent as types 1 and 2 with code 13, which is the code DPAD_CENTER
     * maps to in handleKey.
     */
    public boolean handleSwipe(Sequence sequence, MotionEvent event)
    {
        boolean handled = true;
        int time = Clock.toElapsed(event.getEventTime());
        int screenId = sequence.getId();
        switch (event.getAction())
        {
        case MotionEvent.ACTION_DOWN:
            sendTouch(1, 13, screenId, time);
            break;
        case MotionEvent.ACTION_UP:
            sendTouch(2, 13, screenId, time);
            break;
        case MotionEvent.ACTION_MOVE:
            float x = event.getX();
            float y = event.getY();
            float absX = Math.abs(x);
            float absY = Math.abs(y);
            int direction = 0;

            // A direction needs a value past 0.16 in magnitude that is also larger than the other
            // axis: x 0.3, y 0.1 gives 1; x 0.1, y -0.2 gives 4; x 0.1, y 0.1 gives 0.
            if ((x > 0.16F) && (absX > absY))
                direction = 1;
            else if ((x < -0.16F) && (absX > absY))
                direction = 2;
            else if ((y > 0.16F) && (absY > absX))
                direction = 3;
            else if ((y < -0.16F) && (absY > absX))
                direction = 4;
            // Ten consecutive moves in the same direction emit an arrow key press and release.
            if (direction == this.lastDirection) {
                // The move that changes direction sets the count to 0, so the tenth increment
                // comes on the eleventh consecutive move. After that the count passes 10, so each
                // run yields one arrow until the direction changes; direction 0 also counts but
                // has no arrow.
                if (++this.repeatCount == 10)
                    switch (direction)
                    {
                    // Direction 1 (positive x) sends -4, 2 sends -3, 3 (positive y) sends -2 and 4
                    // sends -1, which are the codes handleKey uses for DPAD right, left, down and
                    // up.
                    case 1:
                        sendTouch(1, -4, screenId, time);
                        sendTouch(2, -4, screenId, time);
                        handled = true; return handled;
                    case 2:
                        sendTouch(1, -3, screenId, time);
                        sendTouch(2, -3, screenId, time);
                        handled = true; return handled;
                    case 3:
                        sendTouch(1, -2, screenId, time);
                        sendTouch(2, -2, screenId, time);
                        handled = true; return handled;
                    case 4:
                        sendTouch(1, -1, screenId, time);
                        sendTouch(2, -1, screenId, time);
                        handled = true; return handled;
                    }
            }
            else {
                this.repeatCount = 0;
                this.lastDirection = direction;
            }

            handled = false;
            break;
        }

        return handled;
    }

    /**
     * Always returns true: down sends action 3, move sends 5, and any other action, such as up or
     * cancel, sends 4.
     */
    public boolean handlePointer(Sequence sequence, MotionEvent event)
    {
        boolean handled = true;
        // Coordinates are truncated to int, so a move from 10.2 to 10.9 counts as the same
        // position and is not forwarded.
        int x = (int)event.getX();
        int y = (int)event.getY();
        int action;
        switch (event.getAction())
        {
        case MotionEvent.ACTION_DOWN:
            action = 3;
            break;
        case MotionEvent.ACTION_MOVE:
            if ((x == this.lastX) && (y == this.lastY)) {
                Thread.yield();
                handled = true; return handled;
            }
            action = 5;
            break;
        default:
            action = 4;
        }

        int time = Clock.toElapsed(event.getEventTime());
        int screenId = sequence.getId();
        if (this.listener != null) {
            this.listener.onPointer(action, x, y, screenId, time);
        }
        // The last position is updated even when no listener is set.
        this.lastX = x;
        this.lastY = y;

        return handled;
    }

    @Override
    public final void tvOutChanged() {
        if (this.listener != null)
            this.listener.onTvOut(this.clock.elapsedMillis());
    }

    @Override
    public final void networkChanged(boolean connected)
    {
        if (this.listener != null)
            this.listener.onNetwork(connected, this.clock.elapsedMillis());
    }

    @Override
    public final void batteryChanged(int level)
    {
        if (this.listener != null)
            this.listener.onBattery(level, this.clock.elapsedMillis());
    }

    @Override
    public final void setListener(EventSink sink)
    {
        this.listener = sink;
    }

    @Override
    public final void sdRemoved(String path)
    {
        if (this.listener != null)
            this.listener.onSdRemoved(path, this.clock.elapsedMillis());
    }

    /**
     * Unlike the other notifications, the time here comes from the caller instead of the clock.
     */
    public final void sendAppEvent(int type, String text, int time)
    {
        // Type 32 (APP_BACKGROUND) clears the foreground flag and 33 (APP_FOREGROUND) sets it.
        // Other types leave the flag alone and are still forwarded.
        if (type == 32)
            this.foreground = false;
        else if (type == 33) {
            this.foreground = true;
        }
        if (this.listener != null)
            this.listener.onAppEvent(type, text, time);
    }

    @Override
    public final void sdInserted(String path)
    {
        if (this.listener != null)
            this.listener.onSdInserted(path, this.clock.elapsedMillis());
    }

    @Override
    public final void screenResized(int kind, int width, int height, int screenId)
    {
        // The sink gets event type 19 together with the width, height and screen id.
        if (this.listener != null)
            this.listener.onResize(19, width, height, screenId, this.clock.elapsedMillis());
    }

    @Override
    public final boolean isForeground()
    {
        // Reports whether the app is in the foreground, as last set by sendAppEvent.
        return this.foreground;
    }

    @Override
    public final void handle(Object[] args)
    {
        // Clears the sink, so every forward is dropped until setListener sets a new one.
        this.listener = null;
    }

    /**
     * Sends a key event with key code 0, no modifiers and no alternates, putting the screen id in
     * the position where handleKey passes 1.
     */
    private void sendTouch(int type, int code, int screenId, int time) {
        if (this.listener != null)
            this.listener.onKey(type, code, 0, 0, screenId, time, null);
    }
}
