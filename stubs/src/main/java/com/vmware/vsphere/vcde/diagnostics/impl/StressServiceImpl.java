// Stand-in for the vcde diagnostics stress service; nothing here calls its members.
package com.vmware.vsphere.vcde.diagnostics.impl;

public class StressServiceImpl {
}
