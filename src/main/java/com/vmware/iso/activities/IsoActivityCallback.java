/*
 * Passes a future's outcome to a vAPI asynchronous call: success sets the result on the async
 * context and failure sets an error, and each is logged with the operation id read once at
 * construction.
 */
package com.vmware.iso.activities;

import com.google.common.util.concurrent.FutureCallback;
import com.vmware.iso.impl.VapiUtils;
import com.vmware.vapi.bindings.server.AsyncContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IsoActivityCallback<T> implements FutureCallback<T> {

   private static final Logger logger = LoggerFactory.getLogger(IsoActivityCallback.class);

   private final AsyncContext<T> asyncContext;
   private final String opId;

   public IsoActivityCallback(AsyncContext<T> asyncContext) {
      this.asyncContext = asyncContext;
      this.opId = VapiUtils.getOpId(asyncContext);
   }

   public void onSuccess(T result) {
      logger.info("vapi opId: {} - vapi call finished successfully", opId);
      logger.debug("vapi opId: {} - setting result with value {}", opId, result);
      asyncContext.setResult(result);
   }

   public void onFailure(Throwable cause) {
      logger.error("vapi opId: {} - vapi call finished with an error", opId, cause);
      // Runtime exceptions pass through unchanged, and anything else is wrapped so setError always
      // gets a RuntimeException; for example, an IOException becomes a RuntimeException with the
      // IOException as its cause.
      RuntimeException exception = cause instanceof RuntimeException ?
            (RuntimeException)cause : new RuntimeException(cause);
      asyncContext.setError(exception);
   }

}
