// Stand-in for the vim fault TooManyDevices.
package com.vmware.vim.binding.vim.fault;

public class TooManyDevices extends VimFault {
}
