package com.renleren.common.utils;

/**
 * A bidirectional hash map (commons-collections4's).
 */
public class DualHashBidiMap<K, V> extends org.apache.commons.collections4.bidimap.DualHashBidiMap<K, V> {
}
