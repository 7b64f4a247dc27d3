package com.renleren.common.utils;

/**
 * A parsed JSON result that completes itself once deserialised.
 */
public interface JSONDeserializable {
    void afterDeserialization();
}
