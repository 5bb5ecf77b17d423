/*
 * Holds a Future and cancels it without interrupting a running task when invoked with a non-null
 * Throwable; a null cause leaves the Future untouched.
 */
package unnamed;

import java.util.concurrent.Future;

public final class CancelFutureOnCancel extends Kf {
   public final Future future;

   public CancelFutureOnCancel(Future future) {
      this.future = future;
   }

   @Override
   public void a(Throwable cause) {
      if (cause != null) {
         this.future.cancel(false);
      }

   }

   @Override
   public Object invoke(Object cause) {
      // invoke casts its argument to Throwable and delegates to a(), then returns aM0.a.
      a((Throwable) cause);
      return aM0.a;
   }

   @Override
   public String toString() {
      return "CancelFutureOnCancel[" + this.future + ']';
   }
}
