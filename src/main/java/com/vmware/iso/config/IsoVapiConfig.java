/*
 * Spring configuration that exposes content library vAPI service stubs as qualified beans, all
 * bound to the endpoint named by the injected clsWebAppName string. After field injection, init
 * registers a Session stub for that endpoint through the base class. Each bean method asks the
 * base class for one stub type: download sessions, their files, item storage, items and subscribed
 * items. Thread pool settings given to the constructor go straight to the base class.
 */
package com.vmware.iso.config;

import com.vmware.cis.Session;
import com.vmware.content.library.Item;
import com.vmware.content.library.SubscribedItem;
import com.vmware.content.library.item.DownloadSession;
import com.vmware.content.library.item.Storage;
import com.vmware.content.library.item.downloadsession.File;
import com.vmware.vcde.common.services.VapiConfigBase;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class IsoVapiConfig extends VapiConfigBase {

   @Autowired
   @Qualifier("clsWebAppName")
   private String clsWar;

   public IsoVapiConfig(int threadPoolSize, int keepAliveTimeSeconds, int queueSize,
         String threadPrefix) {
      super(threadPoolSize, keepAliveTimeSeconds, queueSize, threadPrefix);
   }

   /**
    * Runs after clsWar has been injected, so the Session stub is registered against the configured
    * endpoint name.
    */
   @PostConstruct
   private void init() {
      initStub(clsWar, Session.class);
   }

   @Bean
   @Qualifier("isoDownloadSession")
   public DownloadSession vapiContentLibraryItemDownloadSession() {
      return createStub(clsWar, DownloadSession.class);
   }

   @Bean
   @Qualifier("isoLibraryItemStorage")
   public Storage vapiContentLibraryItemStorage() {
      return createStub(clsWar, Storage.class);
   }

   @Bean
   @Qualifier("isoItem")
   public Item vapiContentLibraryItem() {
      return createStub(clsWar, Item.class);
   }

   @Bean
   @Qualifier("isoSubscribedItem")
   public SubscribedItem vapiContentLibrarySubscribedItem() {
      return createStub(clsWar, SubscribedItem.class);
   }

   @Bean
   @Qualifier("isoDownloadSessionFile")
   public File vapiContentLibraryItemDownloadSessionFile() { return createStub(clsWar, File.class); }
}
