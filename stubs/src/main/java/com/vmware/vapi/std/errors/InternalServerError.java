// Stand-in for the vAPI standard error InternalServerError.
package com.vmware.vapi.std.errors;

import com.vmware.vapi.std.LocalizableMessage;

public class InternalServerError extends RuntimeException {

   public InternalServerError(LocalizableMessage message) {
      super(message.getDefaultMessage());
   }
}
