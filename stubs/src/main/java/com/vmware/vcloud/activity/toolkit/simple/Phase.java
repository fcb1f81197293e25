// Stand-in for the activity toolkit's Phase: the next step of a SimpleActivity, or its end.
package com.vmware.vcloud.activity.toolkit.simple;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Phase {

   private final Method method;
   private final Object[] args;
   private final Object result;
   private final Throwable error;
   private long delayInMs;

   Phase(Method method, Object[] args) {
      this(method, args, null, null);
   }

   Phase(Object result, Throwable error) {
      this(null, null, result, error);
   }

   private Phase(Method method, Object[] args, Object result, Throwable error) {
      this.method = method;
      this.args = args;
      this.result = result;
      this.error = error;
   }

   public Phase delayInMs(long delayInMs) {
      this.delayInMs = delayInMs;
      return this;
   }

   /**
    * @return whether this phase ends the activity, by a call to finish
    */
   public boolean isEnd() {
      return method == null;
   }

   /**
    * Waits the delay of this phase, then runs it on the activity.
    *
    * @return the phase that the activity returns
    */
   public Phase run(SimpleActivity<?> activity) throws Throwable {
      Thread.sleep(delayInMs);
      try {
         return (Phase) method.invoke(activity, args);
      } catch (InvocationTargetException e) {
         throw e.getCause();
      }
   }

   /**
    * @return the result the activity finished with, or throws its error
    */
   public Object getResult() throws Throwable {
      if (error != null) {
         throw error;
      }
      return result;
   }
}
