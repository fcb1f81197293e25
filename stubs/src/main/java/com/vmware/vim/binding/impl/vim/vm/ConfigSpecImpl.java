// Stand-in for the vim binding's implementation of ConfigSpec.
package com.vmware.vim.binding.impl.vim.vm;

import com.vmware.vim.binding.vim.vm.ConfigSpec;

public class ConfigSpecImpl extends ConfigSpec {
}
