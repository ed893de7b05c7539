/*
 * Three calls an object offers its holders: addRef, release and close.
 */
package com.galleno.common;

public interface IReferenceable {
    void addRef();
    void release();
    void close();
}
