// Stand-in for the vcde VapiErrorBuilder: a vAPI error carrying a localized message.
package com.vmware.vcde.util.vapi;

import com.vmware.vapi.std.LocalizableMessage;
import com.vmware.vcde.localization.BaseMessageKeys;

import lombok.SneakyThrows;

public class VapiErrorBuilder {

   @SneakyThrows
   public static <E extends RuntimeException> E build(Class<E> errorType, BaseMessageKeys key,
         Object... args) {
      return errorType.getConstructor(LocalizableMessage.class)
            .newInstance(key.getLocalizable(args));
   }
}
