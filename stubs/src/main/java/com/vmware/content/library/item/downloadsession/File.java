// Stand-in for the content library's File service of download sessions.
package com.vmware.content.library.item.downloadsession;

import com.vmware.vapi.bindings.client.AsyncCallbackFuture;

import java.util.List;

/**
 * Only callback forms are declared here; the real vAPI binding also has blocking overloads that
 * return the result directly.
 */
public interface File {

   void list(String downloadSessionId, AsyncCallbackFuture<List<FileTypes.Info>> callback);

   void prepare(String downloadSessionId, String fileName, FileTypes.EndpointType endpointType,
         AsyncCallbackFuture<FileTypes.Info> callback);

   void get(String downloadSessionId, String fileName, AsyncCallbackFuture<FileTypes.Info> callback);
}
