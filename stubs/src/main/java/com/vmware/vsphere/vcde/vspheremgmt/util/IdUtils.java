// Stand-in for the vcde IdUtils: managed object references from vCenter ids such as vm-12.
package com.vmware.vsphere.vcde.vspheremgmt.util;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class IdUtils {

   private static final Map<String, String> TYPES_BY_PREFIX =
         Map.of("vm", "VirtualMachine", "host", "HostSystem", "datastore", "Datastore");

   /**
    * @return the reference of the id, its type named by the id's prefix
    */
   public static ManagedObjectReference getMoRef(String id) {
      return new ManagedObjectReference(TYPES_BY_PREFIX.get(StringUtils.substringBefore(id, "-")), id);
   }

   /**
    * @return the reference of the id, or null when it is not the id of an object of that type
    */
   public static ManagedObjectReference getValidatedMoRef(String id, Class<?> type) {
      if (id == null || !id.matches("[a-z]+-\\d+")) {
         return null;
      }
      ManagedObjectReference moRef = getMoRef(id);
      return type.getSimpleName().equals(moRef.getType()) ? moRef : null;
   }
}
