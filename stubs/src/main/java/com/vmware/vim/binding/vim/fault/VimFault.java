// Stand-in for the vim VimFault, the base of vCenter's faults.
package com.vmware.vim.binding.vim.fault;

public class VimFault extends RuntimeException {
}
