// Stand-in for the vcde localization helper: the text of a key in the project's bundle.
package com.vmware.vcde.localization;

import com.vmware.vapi.std.LocalizableMessage;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.ResourceBundle;

public class MessageKeysUtil {

   private final String bundleKey;
   private final ResourceBundle bundle;

   /**
    * @param key the key, whose name is its key in the bundle
    * @param projectName the name of the bundle: projectName.properties
    */
   public MessageKeysUtil(BaseMessageKeys key, String projectName) {
      this.bundleKey = key.toString();
      this.bundle = ResourceBundle.getBundle(projectName);
   }

   public String getBundleKey() {
      return bundleKey;
   }

   /**
    * @return the English text of the key, its arguments filled in as strings, as vAPI does
    */
   public String getDefault(Object... args) {
      return MessageFormat.format(bundle.getString(bundleKey),
            Arrays.stream(args).map(String::valueOf).toArray());
   }

   public LocalizableMessage getLocalizable(Object... args) {
      return new LocalizableMessage(bundleKey, getDefault(args));
   }
}
