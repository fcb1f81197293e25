// Stand-in for the vim VirtualMachine managed object.
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vim.vm.ConfigInfo;
import com.vmware.vim.binding.vim.vm.ConfigSpec;
import com.vmware.vim.binding.vim.vm.RuntimeInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;

public interface VirtualMachine {

   String getName();

   void getRuntime(BlockingFuture<RuntimeInfo> result);

   void getConfig(BlockingFuture<ConfigInfo> result);

   /**
    * @return the reference of the reconfigure task
    */
   ManagedObjectReference reconfigure(ConfigSpec spec);
}
