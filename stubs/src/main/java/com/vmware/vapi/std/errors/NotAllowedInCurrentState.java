// Stand-in for the vAPI standard error NotAllowedInCurrentState.
package com.vmware.vapi.std.errors;

import com.vmware.vapi.std.LocalizableMessage;

public class NotAllowedInCurrentState extends RuntimeException {

   public NotAllowedInCurrentState(LocalizableMessage message) {
      super(message.getDefaultMessage());
   }
}
