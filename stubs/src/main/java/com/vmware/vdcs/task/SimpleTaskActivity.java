// Stand-in for the vdcs task activity: a SimpleActivity run on a vCenter object, its target.
package com.vmware.vdcs.task;

import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import lombok.Getter;
import lombok.Setter;

public abstract class SimpleTaskActivity<T> extends SimpleActivity<T> {

   @Getter
   @Setter
   private ManagedObjectReference target;

   public SimpleTaskActivity() {
   }

   public SimpleTaskActivity(String handle, String entityId, String operation, Object parentTask) {
      super(handle, entityId);
   }

   /**
    * Resolves the target of the activity; runs before phaseBegin().
    */
   public abstract void initTarget();
}
