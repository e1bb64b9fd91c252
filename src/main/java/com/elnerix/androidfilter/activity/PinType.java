package com.elnerix.androidfilter.activity;

import com.elnerix.androidfilter.R;

/**
 * Reason the pin is requested; each type carries the label text shown in the pin dialog.
 */
public enum  PinType {
    DEREGISTER(R.string.pin_text_deregister),
    STOP(R.string.pin_text_stop_filter),
    CUSTOM_DNS(R.string.pin_text_custom_dns);

    /**
     * A string resource ID, not literal text. PinActivity passes it to TextView.setText.
     */
    private final int textToShow;

    public int getTextToShow() {
        return this.textToShow;
    }

    PinType(int textToShow) {
        this.textToShow = textToShow;
    }
}
