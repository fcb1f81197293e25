// Stand-in for the content library's StorageTypes.
package com.vmware.content.library.item;

import com.vmware.content.library.StorageBacking;

import lombok.AllArgsConstructor;
import lombok.Getter;

public class StorageTypes {

   /**
    * The real Info also has the file's name, size, URIs and checksum; this stub keeps only the
    * storage backing.
    */
   @Getter
   @AllArgsConstructor
   public static class Info {

      private final StorageBacking storageBacking;
   }
}
