// Stand-in for the vAPI standard error InvalidArgument.
package com.vmware.vapi.std.errors;

import com.vmware.vapi.std.LocalizableMessage;

public class InvalidArgument extends RuntimeException {

   public InvalidArgument(LocalizableMessage message) {
      super(message.getDefaultMessage());
   }
}
