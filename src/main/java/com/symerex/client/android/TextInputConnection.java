/*
 * Input connection for the root layout that turns soft-keyboard edits into key events before the
 * base behaviour runs. Committed text longer than one character is mapped through the built-in
 * keyboard's character map. A delete request becomes one DEL press and release.
 */
package com.symerex.client.android;

import android.os.SystemClock;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;

public final class TextInputConnection extends BaseInputConnection
{
  private KeyCharacterMap keyCharMap;

  public TextInputConnection(RootLayout layout,View target,boolean v)
  {
    super(target,false);
    keyCharMap = KeyCharacterMap.load(KeyCharacterMap.BUILT_IN_KEYBOARD);
  }

  @Override
  public final boolean commitText(CharSequence text,int newCursorPosition)
  {
    if (text.length() > 1)
    {
      KeyEvent[] events = keyCharMap.getEvents((new String(text.toString())).toCharArray());
      // - no events if the text can't be typed on this keyboard
      if (events != null)
        for (int i = 0; i < events.length; i++) sendKeyEvent(events[i]);
    }
    return super.commitText(text,newCursorPosition);
  }

  @Override
  public final boolean deleteSurroundingText(int beforeLength,int afterLength) {
    long now = SystemClock.uptimeMillis();
    // The counts do not change what is sent: a request to delete 3 characters before the cursor
    // still sends a single DEL press and release.
    sendKeyEvent(new KeyEvent(now,now,KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_DEL,0,0));
    sendKeyEvent(new KeyEvent(now,now,KeyEvent.ACTION_UP,KeyEvent.KEYCODE_DEL,0,0));
    return super.deleteSurroundingText(beforeLength,afterLength);
  }
}
