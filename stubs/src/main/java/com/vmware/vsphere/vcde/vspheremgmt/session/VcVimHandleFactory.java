// Stand-in for the vcde VcVimHandleFactory: lends handles on the stand-in vCenter.
package com.vmware.vsphere.vcde.vspheremgmt.session;

import org.springframework.beans.factory.annotation.Autowired;

import standin.InMemoryVcenter;

public class VcVimHandleFactory {

   @Autowired
   private InMemoryVcenter vcenter;

   public VcVimHandle borrow() {
      return vcenter;
   }
}
