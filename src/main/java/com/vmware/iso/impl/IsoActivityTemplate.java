/*
 * Runs an activity asynchronously on behalf of a vAPI call. It logs the request's operation id
 * together with the activity's class, handle and entity. It then submits the activity to the
 * injected executor and attaches an IsoActivityCallback built from the caller's async context to
 * the resulting future.
 */
package com.vmware.iso.impl;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.iso.activities.IsoActivityCallback;
import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;
import com.vmware.vcloud.activity.toolkit.simple.executor.SimpleActivityExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class IsoActivityTemplate {

   private static final Logger logger = LoggerFactory.getLogger(IsoActivityTemplate.class);

   @Autowired
   private SimpleActivityExecutor executor;

   public <T> void run(AsyncContext<T> asyncContext, SimpleActivity<T> activity) {
      String opId = VapiUtils.getOpId(asyncContext);
      logger.info("vapi opId: {} - running activity {} with handle {} and entity {}", opId,
            activity.getClass().getSimpleName(),
            activity.getHandleAsUri(), activity.getEntityIdAsUri());

      ListenableFuture<T> future = executor.submit(activity);

      // run does not wait on the future; its outcome is passed on only to the callback registered
      // here.
      Futures.addCallback(future, new IsoActivityCallback<T>(asyncContext));
   }
}
