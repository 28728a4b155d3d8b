/*
 * Singleton comparator for ascending natural order. compare delegates to a.compareTo(b) and
 * rejects null arguments first, and reversed returns the ReverseOrder singleton, whose reversed
 * returns this one again.
 */
package util.order;

import kotlin.jvm.internal.Intrinsics;

import java.util.Comparator;

final class NaturalOrder implements Comparator<Comparable<? super Object>> {
   public static final NaturalOrder INSTANCE;

   @Override
   public final Comparator<Comparable<? super Object>> reversed() {
      return ReverseOrder.INSTANCE;
   }

   @Override
   public final int compare(Comparable<? super Object> a, Comparable<? super Object> b) {
      Intrinsics.checkNotNullParameter(a, "a");
      Intrinsics.checkNotNullParameter(b, "b");
      return a.compareTo(b);
   }

   private NaturalOrder() {
   }

   static {
      NaturalOrder instance = new NaturalOrder();
      INSTANCE = instance;
   }
}
