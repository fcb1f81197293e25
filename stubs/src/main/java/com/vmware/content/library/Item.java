// Stand-in for the content library's Item service.
package com.vmware.content.library;

import com.vmware.vapi.bindings.client.AsyncCallbackFuture;

public interface Item {

   void get(String libraryItemId, AsyncCallbackFuture<ItemModel> callback);
}
