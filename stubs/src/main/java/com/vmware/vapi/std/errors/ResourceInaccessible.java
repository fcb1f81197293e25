// Stand-in for the vAPI standard error ResourceInaccessible.
package com.vmware.vapi.std.errors;

import com.vmware.vapi.std.LocalizableMessage;

public class ResourceInaccessible extends RuntimeException {

   public ResourceInaccessible(LocalizableMessage message) {
      super(message.getDefaultMessage());
   }
}
