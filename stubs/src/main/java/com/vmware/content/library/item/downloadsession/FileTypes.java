// Stand-in for the content library's FileTypes of download sessions.
package com.vmware.content.library.item.downloadsession;

import com.vmware.content.library.item.TransferEndpoint;

import lombok.AllArgsConstructor;
import lombok.Getter;

public class FileTypes {

   /**
    * The real EndpointType also has HTTPS; this stub has only DIRECT.
    */
   public enum EndpointType { DIRECT }

   /**
    * The real PrepareStatus also has UNPREPARED and PREPARE_REQUESTED.
    */
   public enum PrepareStatus { PREPARING, PREPARED, ERROR }

   @Getter
   @AllArgsConstructor
   public static class Info {

      private final String name;
      private final PrepareStatus status;
      private final TransferEndpoint downloadEndpoint;
   }
}
