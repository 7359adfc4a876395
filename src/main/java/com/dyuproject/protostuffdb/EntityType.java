package com.dyuproject.protostuffdb;

/**
 * How an entity is keyed: on its own, or as a child linked to a parent key.
 */
public enum EntityType
{
    DEFAULT, LINKED_CHILD
}
