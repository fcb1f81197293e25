// Stand-in for the activity toolkit's Phases: records the phase methods called on an activity.
package com.vmware.vcloud.activity.toolkit.simple;

import org.springframework.cglib.proxy.Enhancer;
import org.springframework.cglib.proxy.MethodInterceptor;

public class Phases {

   /**
    * @return a subclass of the activity whose phase methods return the phase they name,
    *         with their arguments, instead of running it
    */
   public static <T> T of(Class<T> activityClass) {
      Enhancer enhancer = new Enhancer();
      enhancer.setSuperclass(activityClass);
      enhancer.setCallback((MethodInterceptor) (activity, method, args, superMethod) ->
            method.getReturnType() == Phase.class ?
                  new Phase(method, args) : superMethod.invokeSuper(activity, args));
      return activityClass.cast(enhancer.create());
   }
}
