package unnamed;

import android.view.View;

/**
 * Hosts the video surface view under and over the drawn layers.
 */
public interface PhoneConfig {
    void replaceContent(View view);

    void removeContent(View view);
}
