// Stand-in for the content library's StorageBacking: the datastore a library item is on.
package com.vmware.content.library;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class StorageBacking {

   private final String datastoreId;
}
