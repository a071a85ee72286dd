package de.welribex.ttd.collect;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A map that cannot be changed after it was created.
 */
public class ImmutableHashMap<K, V> {

  private final Map<K, V> map;

  public ImmutableHashMap() {
    this.map = Collections.emptyMap();
  }

  /**
   * Copies the given map; its keys and values are taken to be of this map's types.
   */
  @SuppressWarnings("unchecked")
  public ImmutableHashMap(Map<?, ?> map) {
    this.map = Collections.unmodifiableMap(new HashMap<K, V>((Map<K, V>) map));
  }

  public V get(Object key) {
    return map.get(key);
  }

  public Set<K> keySet() {
    return map.keySet();
  }

  /**
   * Returns the entries as a new {@link Map} that the caller may change.
   */
  public Map<K, V> asMap() {
    return new HashMap<K, V>(map);
  }
}
