// Stand-in for the vAPI standard error NotFound.
package com.vmware.vapi.std.errors;

import com.vmware.vapi.std.LocalizableMessage;

public class NotFound extends RuntimeException {

   public NotFound(LocalizableMessage message) {
      super(message.getDefaultMessage());
   }
}
