/*
 * Removes one CD-ROM device from a vSphere virtual machine as a sequence of task phases.
 * initTarget resolves the VM id to a managed object reference. phaseGetBeforeVMConfig parses the
 * device id into a key and requests the VM configuration; phaseUnmount finds the CD-ROM with that
 * key and submits a reconfigure that removes it. phaseGetAfterVMConfig waits for that task and
 * requests the configuration again, and phaseVerifyUnmount fails if the same CD-ROM is still
 * present. The fields vmMoRef, deviceKey and vmName carry state between phases, and asynchronous
 * results pass from one phase to the next under string keys, so the phases must run in this order.
 */
package com.vmware.iso.activities;

import com.vmware.iso.constants.TaskConstants;
import com.vmware.iso.impl.MessageKeys;
import com.vmware.vapi.std.errors.InternalServerError;
import com.vmware.vapi.std.errors.NotAllowedInCurrentState;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vcloud.activity.TransientActivity;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vdcs.task.SimpleTaskActivity;
import com.vmware.vim.binding.impl.vim.vm.ConfigSpecImpl;
import com.vmware.vim.binding.impl.vim.vm.device.VirtualDeviceSpecImpl;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.fault.InvalidPowerState;
import com.vmware.vim.binding.vim.fault.VimFault;
import com.vmware.vim.binding.vim.vm.ConfigInfo;
import com.vmware.vim.binding.vim.vm.ConfigSpec;
import com.vmware.vim.binding.vim.vm.device.VirtualCdrom;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualDeviceSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandle;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandleFactory;
import com.vmware.vsphere.vcde.vspheremgmt.util.IdUtils;

import java.net.URI;
import java.util.UUID;
import java.util.concurrent.Future;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * An activity that performs iso unmount.
 *
 */
@TransientActivity
public class IsoUnmountActivity extends SimpleTaskActivity<Void> {

   private static final Logger logger = LoggerFactory.getLogger(IsoUnmountActivity.class);
   /**
    * The next phase is chosen by calling its method on PHASES rather than on this, passing
    * whatever argument that phase takes, as with the removed CD-ROM handed to the last two phases.
    */
   private static final IsoUnmountActivity PHASES = Phases.of(IsoUnmountActivity.class);
   /**
    * Each key must match exactly between the registerFuture call in one phase and the
    * getVmFutureResult call in the next.
    */
   private static final String RECONFIGURE_VM_FUTURE = "reconfigure-vm-future";

   private static final String GET_BEFORE_VM_CONFIG_FUTURE = "get-before-vm-config-future";
   private static final String GET_AFTER_VM_CONFIG_FUTURE = "get-after-vm-config-future";

   private String vmId;
   private ManagedObjectReference vmMoRef;
   /**
    * Stays 0 until phaseGetBeforeVMConfig parses deviceId, so the log line in phaseBegin prints 0.
    */
   private long deviceKey;
   private String deviceId;
   @Autowired
   private VcVimHandleFactory vcVimHandleFactory;
   private String vmName;

   /**
    * No-arg constructor.
    */
   public IsoUnmountActivity() {
      super();
   }

   /**
    * Create an IsoUnmountActivity with the given parameter values.
    *
    * @param vcHandle
    *           The vim handle for the target VC.
    * @param vmId
    *           The (managed) virtual machine identifier.
    * @param deviceId
    *           The device id identifier.
    */
   public IsoUnmountActivity(URI vcHandle, String vmId, String deviceId) {
      super(vcHandle.toString(), UUID.randomUUID().toString(),
            TaskConstants.UNMOUNT_ISO, null);
      this.vmId = vmId;
      this.deviceId = deviceId;
   }

   /**
    * Resolves the virtual machine reference from the vm id and sets it as the target.
    */
   @Override
   public void initTarget() {
      // A null result means the id could not be turned into a VirtualMachine reference, which is
      // reported as NotFound naming the id and type.
      this.vmMoRef = IdUtils.getValidatedMoRef(this.vmId, VirtualMachine.class);
      if (this.vmMoRef == null) {
         throw VapiErrorBuilder.build(NotFound.class, MessageKeys.validate_id_not_found,
               this.vmId, VirtualMachine.class.getSimpleName());
      }
      setTarget(vmMoRef);
   }

   @Override
   public Phase phaseBegin() {
      logger.info(
            "IsoUnmountActivity.phaseBegin() called for vAPI call Iso.unmount(vmId = {}, deviceKey = {}).",
            vmId, deviceKey);

      return PHASES.phaseGetBeforeVMConfig();
   }

   /**
    * Retrieve the configuration of the VM to be able to check the virtual devices that it
    * contains.
    *
    * @return next phase
    */
   @SneakyThrows
   public Phase phaseGetBeforeVMConfig() {
      try (VcVimHandle vcHandle = vcVimHandleFactory.borrow()) {
         VirtualMachine virtualMachine =
               vcHandle.getManagedObject(VirtualMachine.class, vmMoRef);
         // vmName is set before parsing so the not-found error below can name the VM.
         vmName = virtualMachine.getName();
         // Parse the device id into the device key
         try {
            // "3000" gives key 3000, widened into the long field; text such as "cd1", or a number
            // outside the int range, raises NumberFormatException and becomes NotFound.
            deviceKey = Integer.parseInt(deviceId);
         } catch (NumberFormatException e) {
            throw VapiErrorBuilder.build(NotFound.class,
                  MessageKeys.device_not_found_on_vm, this.vmName,
                  deviceId);
         }
         BlockingFuture<ConfigInfo> getVMConfigFuture = new BlockingFuture<>();
         // The configuration is only requested here; the handle closes after the future is
         // registered, and the result is read in phaseUnmount.
         virtualMachine.getConfig(getVMConfigFuture);
         registerFuture(GET_BEFORE_VM_CONFIG_FUTURE, getVMConfigFuture);
      }
      return PHASES.phaseUnmount();
   }

   /**
    * Reconfigures the VM to remove the CD-ROM device with the requested key.
    *
    * @return next phase
    */
   @SneakyThrows
   public Phase phaseUnmount() {

      ConfigInfo configInfo = getVmFutureResult(GET_BEFORE_VM_CONFIG_FUTURE);
      VirtualDevice[] virtualDevices = configInfo.getHardware().getDevice();
      // Throws NotFound if no device has the key or the device with it is not a CD-ROM, so later
      // lines may dereference virtualCdrom.
      VirtualCdrom virtualCdrom = findVirtualCdrom(virtualDevices);

      logger.debug("phaseUnmount - about to unmount {} with backing {}",
            virtualCdrom.getDeviceInfo().getLabel(), virtualCdrom.getBacking().toString());
      // Create a config spec to remove the CD-ROM
      ConfigSpec cdromUnmountConfigSpec = createRemoveCDRomConfigSpec(virtualCdrom);

      try (VcVimHandle vcHandle = vcVimHandleFactory.borrow()) {
         VirtualMachine virtualMachine =
               vcHandle.getManagedObject(VirtualMachine.class, vmMoRef);

         ManagedObjectReference taskMoRef =
               virtualMachine.reconfigure(cdromUnmountConfigSpec);
         // The returned future completes when the vCenter reconfigure task ends, and its outcome
         // is read in phaseGetAfterVMConfig.
         Future<ManagedObjectReference> reconfigureFuture = vcHandle.monitorTask(taskMoRef);
         registerFuture(RECONFIGURE_VM_FUTURE, reconfigureFuture);

      } catch (VimFault e) {
         // A fault raised while submitting the reconfigure ends the activity with that fault
         // instead of going on to verification.
         return finish(e);
      }

      return PHASES.phaseGetAfterVMConfig(virtualCdrom);
   }

   /**
    * Waits for the reconfigure task and retrieves the VM configuration afterwards.
    *
    * @param virtualCdrom the CD-ROM device that was removed
    * @return next phase
    */
   @SneakyThrows
   public Phase phaseGetAfterVMConfig(VirtualCdrom virtualCdrom) {

      // Only waits for the task; a failure such as a wrong power state is turned into a vAPI error
      // here and stops the phases.
      getVmFutureResult(RECONFIGURE_VM_FUTURE);

      try (VcVimHandle vcHandle = vcVimHandleFactory.borrow()) {
         VirtualMachine virtualMachine =
               vcHandle.getManagedObject(VirtualMachine.class, vmMoRef);
         // Refreshes vmName so the verification error uses the current name.
         vmName = virtualMachine.getName();
         BlockingFuture<ConfigInfo> getVMConfigFuture = new BlockingFuture<>();
         virtualMachine.getConfig(getVMConfigFuture);
         registerFuture(GET_AFTER_VM_CONFIG_FUTURE, getVMConfigFuture);
      }
      return PHASES.phaseVerifyUnmount(virtualCdrom);
   }

   /**
    * Checks that the CD-ROM with the same key and backing is no longer present on the VM.
    *
    * @param virtualCdrom the CD-ROM device that was removed
    * @return next phase
    */
   public Phase phaseVerifyUnmount(VirtualCdrom virtualCdrom) {

      ConfigInfo configInfo = getVmFutureResult(GET_AFTER_VM_CONFIG_FUTURE);
      VirtualDevice[] virtualDevices = configInfo.getHardware().getDevice();
      // Only a device that has the same key, is still a CD-ROM and has a backing equal to the
      // removed one counts as a failed unmount; for example key 3000 still backed by the same ISO
      // raises InternalServerError, while a device with a different backing passes.
      for (VirtualDevice virtualDevice : virtualDevices) {
         if (virtualDevice.getKey() == deviceKey) {
            if (virtualDevice instanceof VirtualCdrom) {
               if (virtualDevice.getBacking().equals(virtualCdrom.getBacking())) {
                  throw VapiErrorBuilder.build(InternalServerError.class,
                        MessageKeys.vm_reconfigure_failed_for_iso_unmount, deviceKey,
                        this.vmName);
               }
            }
         }
      }

      logger.info(
            "Finishing up IsoUnmountActivity for vAPI call Iso.unmount(vmId = {}, deviceKey = {}).",
            vmId, deviceKey);

      return finish();
   }

   /**
    * Waits for the named future and maps any failure to a vAPI error; only the direct cause is
    * examined. InvalidPowerState becomes NotAllowedInCurrentState with the existing and requested
    * states, and anything else becomes InternalServerError carrying the exception message.
    */
   private <T> T getVmFutureResult(String future) {
      try {
         return getFutureResult(future);
      } catch (Exception e) {
         logger.error("Failure for phase " + future, e);
         Throwable cause = e.getCause();
         if (cause instanceof InvalidPowerState) {
            InvalidPowerState ips = (InvalidPowerState) cause;
            throw VapiErrorBuilder.build(NotAllowedInCurrentState.class,
                  MessageKeys.invalid_power_state_unmount, deviceKey, this.vmName,
                  ips.getExistingState(), ips.getRequestedState());
         } else {
            throw VapiErrorBuilder.build(InternalServerError.class,
                  MessageKeys.vm_communication_failed_for_iso_unmount, deviceKey, this.vmName,
                  e.getMessage());
         }
      }
   }

   /**
    * Builds a spec with one device change that applies the remove operation to the device object
    * taken from the VM configuration, so its key identifies which CD-ROM vCenter drops.
    */
   private ConfigSpec createRemoveCDRomConfigSpec(VirtualCdrom virtualCdrom) {
      ConfigSpec configSpec = new ConfigSpecImpl();
      VirtualDeviceSpec[] vDeviceSpecs = new VirtualDeviceSpec[] {
         new VirtualDeviceSpecImpl()
      };
      vDeviceSpecs[0].setDevice(virtualCdrom);
      vDeviceSpecs[0].setOperation(VirtualDeviceSpec.Operation.remove);
      configSpec.setDeviceChange(vDeviceSpecs);
      return configSpec;
   }

   /**
    * The first device whose key matches decides the outcome: a CD-ROM is returned, any other type
    * stops the search, and an empty array or no match falls through to NotFound.
    */
   private VirtualCdrom findVirtualCdrom(VirtualDevice[] virtualDevices) {
      for (VirtualDevice virtualDevice : virtualDevices) {
         if (virtualDevice.getKey() == deviceKey) {
            if (virtualDevice instanceof VirtualCdrom) {
               return (VirtualCdrom) virtualDevice;
            }
            break;
         }
      }
      throw VapiErrorBuilder.build(NotFound.class,
            MessageKeys.device_not_found_on_vm, this.vmName, deviceKey);
   }
}
