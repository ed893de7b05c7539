/*
 * Two encryption choices: Unspecified, or Hls.
 */
package com.galleno.common;

public enum EncryptionType {
    Unspecified, Hls
}
