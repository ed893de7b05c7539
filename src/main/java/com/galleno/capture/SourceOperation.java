/*
 * Kinds of change a SourceRequest can carry; None is left on requests built from a buffer.
 */
package com.galleno.capture;

enum SourceOperation {
    None,
    AddSource,
    UpdateSource,
    DeleteSource,
    UpdatePreview;
}
