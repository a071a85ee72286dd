package de.welribex.ttd.collect;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.RandomAccess;

/**
 * A list that cannot be changed after it was created: its mutators throw
 * {@link UnsupportedOperationException}.
 */
public class ImmutableArrayList<E> extends AbstractList<E> implements RandomAccess {

  private final List<E> elements;

  public ImmutableArrayList() {
    this.elements = Collections.emptyList();
  }

  public ImmutableArrayList(Collection<? extends E> elements) {
    this.elements = Collections.unmodifiableList(new ArrayList<E>(elements));
  }

  @Override
  public E get(int index) {
    return elements.get(index);
  }

  @Override
  public int size() {
    return elements.size();
  }

  /**
   * Returns the elements as an unmodifiable {@link List}.
   */
  public List<E> asList() {
    return elements;
  }
}
