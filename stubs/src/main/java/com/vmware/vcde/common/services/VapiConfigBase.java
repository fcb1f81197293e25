// Stand-in for the vcde vAPI client configuration: hands out the stand-in vCenter's services.
package com.vmware.vcde.common.services;

import org.springframework.beans.factory.annotation.Autowired;

import standin.InMemoryVcenter;

public class VapiConfigBase {

   @Autowired
   private InMemoryVcenter vcenter;

   public VapiConfigBase(int threadPoolSize, int keepAliveTimeSeconds, int queueSize,
         String threadPrefix) {
   }

   /**
    * Signs in to the web application; the stand-in vCenter asks for no session.
    */
   protected void initStub(String webAppName, Class<?> sessionType) {
   }

   protected <T> T createStub(String webAppName, Class<T> serviceType) {
      return vcenter.contentLibrary(serviceType);
   }
}
