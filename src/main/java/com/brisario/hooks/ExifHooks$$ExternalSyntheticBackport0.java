/*
 * Builds an unmodifiable set from one object or an array, rejecting null elements through
 * Objects.requireNonNull and throwing IllegalArgumentException, with the repeated element appended
 * to a decoded message, on any duplicate.
 */
package com.brisario.hooks;

import static strings.StringDecoder.decode;

import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public final class ExifHooks$$ExternalSyntheticBackport0 {
  public static Set m(Object o) {
    return m(new Object[] {o});
  }

  public static Set m(Object[] os) {
    HashSet hashSet = new HashSet(os.length);
    for (Object obj : os) {
      if (!hashSet.add(Objects.requireNonNull(obj))) {
        throw new IllegalArgumentException(
            new StringBuilder(decode(3680)).append(obj).toString());
      }
    }
    return Collections.unmodifiableSet(hashSet);
  }
}
