/*
 * Implements the vAPI ISO image service by wrapping each mount or unmount request in a new
 * activity and handing it, with the call's asynchronous result context, to an injected
 * IsoActivityTemplate that runs it; the template field is filled by Spring.
 */
package com.vmware.iso.impl;

import com.vmware.iso.activities.IsoMountActivity;
import com.vmware.iso.activities.IsoUnmountActivity;
import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vcenter.iso.ImageProvider;

import java.net.URI;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * The vAPI service com.vmware.vcenter.iso.Image: each operation runs its activity.
 */
public class ImageImpl implements ImageProvider {

   @Autowired
   private IsoActivityTemplate activityTemplate;

   @Override
   public void mount(String libraryItem, String vm, AsyncContext<String> asyncContext) {
      // Each call gets a fresh random UUID as a relative URI, so repeated mounts of the same item
      // and VM still get distinct activity ids.
      activityTemplate.run(asyncContext, new IsoMountActivity(
            URI.create(UUID.randomUUID().toString()), libraryItem, vm));
   }

   @Override
   public void unmount(String vm, String cdrom, AsyncContext<Void> asyncContext) {
      activityTemplate.run(asyncContext, new IsoUnmountActivity(
            URI.create(UUID.randomUUID().toString()), vm, cdrom));
   }
}
