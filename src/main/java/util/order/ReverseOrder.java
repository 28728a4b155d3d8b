/*
 * Singleton comparator for descending order that swaps the operands to b.compareTo(a), so
 * comparing 1 with 2 gives a positive number. Null arguments are rejected, and reversed hands back
 * NaturalOrder's singleton.
 */
package util.order;

import kotlin.jvm.internal.Intrinsics;

import java.util.Comparator;

final class ReverseOrder implements Comparator<Comparable<? super Object>> {
   public static final ReverseOrder INSTANCE;

   @Override
   public final Comparator<Comparable<? super Object>> reversed() {
      return NaturalOrder.INSTANCE;
   }

   @Override
   public final int compare(Comparable<? super Object> a, Comparable<? super Object> b) {
      Intrinsics.checkNotNullParameter(a, "a");
      Intrinsics.checkNotNullParameter(b, "b");
      return b.compareTo(a);
   }

   private ReverseOrder() {
   }

   static {
      ReverseOrder instance = new ReverseOrder();
      INSTANCE = instance;
   }
}
