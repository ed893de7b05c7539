/*
 * Describes one change to a capture source: a new preview texture, an operation on a named source,
 * or a data buffer for it. Each constructor chains to the private one, so fields it does not set
 * start as null with operation None.
 */
package com.galleno.capture;

import android.graphics.SurfaceTexture;

import com.galleno.common.PacketBuffer;

class SourceRequest {
    private SourceRequest() {
        texture = null;
        operation = SourceOperation.None;
    }
    SourceRequest(SurfaceTexture texture) {
        this();
        this.texture = texture;
        operation = SourceOperation.UpdatePreview;
    }

    SourceRequest(String source, SourceOperation operation) {
        this();
        this.sourceName = source;
        this.operation = operation;
    }

    SourceRequest(String source, PacketBuffer buffer) {
        this();
        this.sourceName = source;
        this.buffer = buffer;
        if (buffer != null) {
            // Takes a reference so the buffer stays alive while this request holds it; a null
            // buffer is allowed and takes no reference.
            buffer.AddRef();
        }
    }

    String sourceName = null;
    SourceOperation operation;
    PacketBuffer buffer = null;
    SurfaceTexture texture;
}
