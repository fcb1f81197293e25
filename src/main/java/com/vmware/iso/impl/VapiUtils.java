/*
 * Passes an operation id across vAPI calls: getOpId reads it from an incoming request's
 * application data, and getInvocationConfigForOpId puts the current activation's id into an
 * outgoing call's config, both under the opId key.
 */
package com.vmware.iso.impl;

import com.vmware.vapi.bindings.client.InvocationConfig;
import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vsphere.vcde.activation.Activation;

import java.util.Collections;

public class VapiUtils {

   public static final String OP_ID = "opId";

   public static <T> String getOpId(AsyncContext<T> ctx) {
      return ctx.getInvocationContext().getExecutionContext().retrieveApplicationData()
            .getProperty(OP_ID);
   }

   public static InvocationConfig getInvocationConfigForOpId() {
      // inject operation id to invocation context
      String opId = Activation.getOperationId();
      ExecutionContext.ApplicationData appData =
            new ExecutionContext.ApplicationData(Collections.singletonMap(OP_ID, opId));
      return new InvocationConfig(new ExecutionContext(appData, null));
   }
}
