// Stand-in for the vcde localization's message keys: a key of a project's message bundle.
package com.vmware.vcde.localization;

import com.vmware.vapi.std.LocalizableMessage;

public interface BaseMessageKeys {

   String getBundleKey();

   String getDefault(Object... args);

   LocalizableMessage getLocalizable(Object... args);
}
