// Stand-in for the vcde Activation: the operation id of the call the current thread serves.
package com.vmware.vsphere.vcde.activation;

public class Activation {

   private static final ThreadLocal<String> operationId = new ThreadLocal<>();

   public static String getOperationId() {
      return operationId.get();
   }

   public static void setOperationId(String opId) {
      operationId.set(opId);
   }
}
