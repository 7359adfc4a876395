package com.dyuproject.protostuffdb;

import com.dyuproject.protostuff.ProtobufOutput;

/**
 * The output that a WriteContext serializes entities into; the index entries are collected from
 * its bytes by the datastore.
 */
public final class SerAndIndexCollectOutput extends ProtobufOutput
{
}
