// Stand-in for the vim HostSystem managed object.
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;

public interface HostSystem {

   String getName();

   void getDatastore(BlockingFuture<ManagedObjectReference[]> result);
}
