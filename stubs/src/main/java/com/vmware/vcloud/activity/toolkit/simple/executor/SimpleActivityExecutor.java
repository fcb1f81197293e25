// Stand-in for the activity toolkit's executor: runs the phases of an activity on a pool thread.
package com.vmware.vcloud.activity.toolkit.simple.executor;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;
import com.vmware.vdcs.task.SimpleTaskActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;

public class SimpleActivityExecutor {

   private static final Logger logger = LoggerFactory.getLogger(SimpleActivityExecutor.class);

   // cached, so that an activity may wait for the sub-activities it submits
   private final ExecutorService pool = Executors.newCachedThreadPool();

   @Autowired
   private AutowireCapableBeanFactory beanFactory;

   /**
    * Autowires the activity, then runs its phases from phaseBegin() to a finish, and then
    * those of phaseFinally(), which do not change the result.
    */
   @SuppressWarnings("unchecked")
   public <T> ListenableFuture<T> submit(SimpleActivity<T> activity) {
      beanFactory.autowireBean(activity);
      SettableFuture<T> future = SettableFuture.create();
      pool.execute(() -> {
         Object result = null;
         Throwable error = null;
         try {
            if (activity instanceof SimpleTaskActivity) {
               ((SimpleTaskActivity<T>) activity).initTarget();
            }
            result = run(activity, activity.phaseBegin());
         } catch (Throwable t) {
            error = t;
         }
         try {
            run(activity, activity.phaseFinally());
         } catch (Throwable t) {
            logger.warn("phaseFinally of {} failed", activity.getClass().getSimpleName(), t);
         }
         if (error == null) {
            future.set((T) result);
         } else {
            future.setException(error);
         }
      });
      return future;
   }

   private static Object run(SimpleActivity<?> activity, Phase phase) throws Throwable {
      while (!phase.isEnd()) {
         phase = phase.run(activity);
      }
      return phase.getResult();
   }

   @PreDestroy
   public void shutdown() {
      pool.shutdownNow();
   }
}
