// Stand-in for the content library's Storage service of library items.
package com.vmware.content.library.item;

import com.vmware.vapi.bindings.client.AsyncCallbackFuture;

import java.util.List;

public interface Storage {

   void list(String libraryItemId, AsyncCallbackFuture<List<StorageTypes.Info>> callback);
}
