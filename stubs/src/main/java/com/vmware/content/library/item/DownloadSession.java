// Stand-in for the content library's DownloadSession service.
package com.vmware.content.library.item;

import com.vmware.vapi.bindings.client.AsyncCallbackFuture;

/**
 * Only callback forms of create and delete appear here; the real service also has get, list,
 * keepAlive, cancel and fail, plus blocking overloads.
 */
public interface DownloadSession {

   void create(String clientToken, DownloadSessionModel createSpec,
         AsyncCallbackFuture<String> callback);

   void delete(String downloadSessionId, AsyncCallbackFuture<Void> callback);
}
