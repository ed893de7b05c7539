/*
 * Receives each new sample's buffer, and each new stream's index, stream count and media type.
 */
package com.galleno.media;

import com.galleno.common.MediaType;
import com.galleno.common.PacketBuffer;

public interface MediaEventListener {
    void onNewSample(Object sender, PacketBuffer buffer);
    void onNewStream(Object sender, int streamIndex, int streamCount, MediaType mediaType);
}
