// Stand-in for the vAPI server binding of the service com.vmware.vcenter.iso.Image.
package com.vmware.vcenter.iso;

import com.vmware.vapi.bindings.server.AsyncContext;

public interface ImageProvider {

   void mount(String libraryItem, String vm, AsyncContext<String> asyncContext);

   void unmount(String vm, String cdrom, AsyncContext<Void> asyncContext);
}
