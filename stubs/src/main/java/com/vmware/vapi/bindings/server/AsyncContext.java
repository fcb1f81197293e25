// Stand-in for the vAPI server binding's AsyncContext: where a service delivers its answer.
package com.vmware.vapi.bindings.server;

public interface AsyncContext<T> {

   InvocationContext getInvocationContext();

   void setResult(T result);

   void setError(RuntimeException error);
}
