package com.base.infoc.e;

import java.util.HashMap;

/** Event formats by event name. */
public class LookupMap<K, V> extends HashMap<K, V> {
}
