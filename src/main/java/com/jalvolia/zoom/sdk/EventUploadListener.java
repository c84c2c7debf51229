package com.jalvolia.zoom.sdk;

import com.jalvolia.zoom.sdk.libs.bf;
import com.jalvolia.zoom.sdk.libs.cb;

import java.io.IOException;

final class EventUploadListener implements bf {

    EventUploadListener() {}

    @Override
    public final void ˋ() {
    }

    @Override
    public final void ˊ(cb response) throws IOException {
    }
}
