/*
 * Adapts an OutputStream to the yz0 sink interface: T0 writes byteCount bytes from the source
 * buffer, one head segment at a time, while flush and close delegate to the stream and i returns
 * the stored timeout. Any Throwable from the stream is rethrown unchanged without being declared.
 */
package unnamed;

import java.io.OutputStream;

public final class OutputStreamSink implements yz0 {
   public final OutputStream out;
   public final hI0 timeout;

   public OutputStreamSink(OutputStream out, hI0 timeout) {
      bU.e(out, "out");
      bU.e(timeout, "timeout");
      this.out = out;
      this.timeout = timeout;
   }

   @Override
   public void T0(ae source, long byteCount) {
      try {
         bU.e(source, "source");
         g.b(source.k1(), 0L, byteCount);
         long remaining = byteCount;

         while(remaining > 0L) {
            // The timeout's f is called before every chunk, not once per T0 call.
            this.timeout.f();
            lw0 head = source.a;
            bU.b(head);
            // Writes at most the unread bytes of the head segment (c minus b); for example,
            // remaining 10 with 4 unread writes 4 and loops.
            int toCopy = (int)Math.min(remaining, (long)(head.c - head.b));
            this.out.write(head.a, head.b, toCopy);
            head.b += toCopy;
            remaining -= (long)toCopy;
            // Lowers the count reported by k1 by the bytes just written, keeping it in step with
            // the segment offsets.
            source.d1(source.k1() - (long)toCopy);
            // An exhausted segment is unlinked so that head.b() becomes the new head, and is then
            // passed to ow0.b.
            if (head.b == head.c) {
               source.a = head.b();
               ow0.b(head);
            }
         }

      } catch (Throwable e) {
         // The throw never returns normally; declaring a RuntimeException return type only lets
         // this be written as a throw statement.
         throw sneakyThrow(e);
      }
   }

   @Override
   public void flush() {
      try {
         this.out.flush();
      } catch (Throwable e) {
         throw sneakyThrow(e);
      }
   }

   @Override
   public void close() {
      try {
         this.out.close();
      } catch (Throwable e) {
         throw sneakyThrow(e);
      }
   }

   @Override
   public hI0 i() {
      return this.timeout;
   }

   @Override
   public String toString() {
      return "sink(" + this.out + ')';
   }

   // Rethrows checked exceptions without declaring them.
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // The cast to T is erased at run time, so the original Throwable is thrown as is.
      throw (T) thrown;
   }
}
