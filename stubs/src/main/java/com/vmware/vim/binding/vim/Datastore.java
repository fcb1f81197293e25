// Stand-in for the vim Datastore managed object.
package com.vmware.vim.binding.vim;

import com.vmware.vim.vmomi.core.impl.BlockingFuture;

public interface Datastore {

   void getName(BlockingFuture<String> result);
}
