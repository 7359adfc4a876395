/*
 * Exposes the stored key of an object that has one.
 */
package com.dyuproject.protostuffdb;

public interface HasKey
{
    byte[] getKey();
}
