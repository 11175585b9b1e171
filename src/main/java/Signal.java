// Condition object
public class Signal {

   /**
    * The latch keeps a signal sent before waitForSignal is called, so that call returns at once;
    * every wait clears it afterwards.
    */
   private boolean signalled = false;

   public final synchronized void waitForSignal(long millis) {
      if(!signalled) {
         try {
            this.wait(millis);
         } catch(Exception e) { }
      }
      this.signalled = false;
   }

   public final synchronized void signal() {
      this.signalled = true;
      try {
         this.notifyAll();
      } catch(Exception e) { }
   }

}
