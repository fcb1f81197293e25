// Stand-in for the vAPI LocalizableMessage: a message key and its English text.
package com.vmware.vapi.std;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class LocalizableMessage {

   private final String id;
   private final String defaultMessage;
}
