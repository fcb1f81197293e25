// Stand-in for the vcde VcVimHandle: a borrowed vim session with vCenter.
package com.vmware.vsphere.vcde.vspheremgmt.session;

import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.concurrent.Future;

public interface VcVimHandle extends AutoCloseable {

   <T> T getManagedObject(Class<T> type, ManagedObjectReference moRef);

   Future<ManagedObjectReference> monitorTask(ManagedObjectReference task);

   Inventory getInventory();

   Svc getSvc();

   interface Inventory {
      HostSystem getHostSystem(ManagedObjectReference moRef);
   }

   interface Svc {
      StubFactory getStubFactory();
   }

   interface StubFactory {
      Datastore getDatastore(ManagedObjectReference moRef);
   }
}
