// Stand-in for the content library's SubscribedItem service.
package com.vmware.content.library;

import com.vmware.vapi.bindings.client.AsyncCallbackFuture;

public interface SubscribedItem {

   void sync(String libraryItemId, boolean forceSyncContent, AsyncCallbackFuture<Void> callback);
}
