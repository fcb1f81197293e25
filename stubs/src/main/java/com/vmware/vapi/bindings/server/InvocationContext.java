// Stand-in for the vAPI server binding's InvocationContext of a call.
package com.vmware.vapi.bindings.server;

import com.vmware.vapi.core.ExecutionContext;

public interface InvocationContext {

   ExecutionContext getExecutionContext();
}
