// Stand-in for the vAPI ExecutionContext: the application data that goes with a call.
package com.vmware.vapi.core;

import java.util.Map;

public class ExecutionContext {

   private final ApplicationData applicationData;

   /**
    * The securityContext argument is dropped here, unlike vAPI, which keeps it for
    * retrieveSecurityContext.
    */
   public ExecutionContext(ApplicationData applicationData, Object securityContext) {
      this.applicationData = applicationData;
   }

   public ApplicationData retrieveApplicationData() {
      return applicationData;
   }

   public static class ApplicationData {

      private final Map<String, String> properties;

      public ApplicationData(Map<String, String> properties) {
         this.properties = properties;
      }

      public String getProperty(String key) {
         return properties.get(key);
      }
   }
}
