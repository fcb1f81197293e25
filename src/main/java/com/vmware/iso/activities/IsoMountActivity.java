/*
 * Mounts an ISO from a library item on a virtual machine as a new CD-ROM device by chaining
 * phases. Each phase starts one remote call, registers its future under a string key and returns
 * the next phase, which reads that result. State passes between phases through instance fields:
 * the prepared ISO info, the VM name, the datastore-qualified ISO path and the device keys present
 * before the reconfigure. Comparing those keys with the devices present afterwards identifies the
 * added CD-ROM, and its key is the activity's string result. Failures of the VM calls are turned
 * into vAPI errors by getVmFutureResult.
 */
package com.vmware.iso.activities;

import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.iso.activities.info.PreparedIsoInfo;
import com.vmware.iso.constants.TaskConstants;
import com.vmware.iso.impl.MessageKeys;
import com.vmware.vapi.std.errors.InternalServerError;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vapi.std.errors.NotAllowedInCurrentState;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vapi.std.errors.ResourceInaccessible;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vcloud.activity.TransientActivity;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.executor.SimpleActivityExecutor;
import com.vmware.vdcs.task.SimpleTaskActivity;
import com.vmware.vim.binding.impl.vim.vm.ConfigSpecImpl;
import com.vmware.vim.binding.impl.vim.vm.device.VirtualCdromImpl;
import com.vmware.vim.binding.impl.vim.vm.device.VirtualDeviceSpecImpl;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.fault.InvalidDeviceSpec;
import com.vmware.vim.binding.vim.fault.InvalidPowerState;
import com.vmware.vim.binding.vim.fault.TooManyDevices;
import com.vmware.vim.binding.vim.fault.VimFault;
import com.vmware.vim.binding.vim.vm.ConfigInfo;
import com.vmware.vim.binding.vim.vm.ConfigSpec;
import com.vmware.vim.binding.vim.vm.RuntimeInfo;
import com.vmware.vim.binding.vim.vm.device.VirtualCdrom;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualDeviceSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandle;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandleFactory;
import com.vmware.vsphere.vcde.vspheremgmt.util.IdUtils;

import java.io.File;
import java.net.URI;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import lombok.SneakyThrows;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * This Activity is used to mount an ISO to a virtual machine. It uses the
 * shared PrepareIsoFileActivity to get the ISO file in an ISO Library Item
 * ready to mount, and then reconfigures the virtual machine with a virtual
 * CDROM device backed by that file.
 * <pre>
 *  (begin)
 *     |
 *     v
 *  phaseInvokePrepareIsoFileActivity   prepare the ISO file of the library item
 *     |
 *     v
 *  phaseGetVmRuntime                   get the runtime info of the VM
 *     |
 *     v
 *  phaseGetVmDatastores                get the datastores of the VM's host
 *     |
 *     v
 *  phaseGetIsoDatastore                check that the ISO datastore is one of
 *     |                                them and get its name
 *     v
 *  phaseGetBeforeVMConfig              build the datastore path of the ISO and
 *     |                                get the current VM configuration
 *     v
 *  phaseMountIso                       reconfigure the VM with a new CDROM
 *     |                                backed by the ISO
 *     v
 *  phaseGetAfterVMConfig               wait for the reconfigure task and get
 *     |                                the new VM configuration
 *     v
 *  phaseVerifyMount                    find the added CDROM device and return
 *     |                                its key
 *     v
 *   (end)
 * </pre>
 */
@TransientActivity
public class IsoMountActivity extends SimpleTaskActivity<String> {

   private static final Logger logger =
         LoggerFactory.getLogger(IsoMountActivity.class);

   /**
    * Phase methods call this instance, not this, when they name the next phase to run.
    */
   private static final IsoMountActivity PHASES =
         Phases.of(IsoMountActivity.class);

   /**
    * Each phase registers its future under one of these keys, and the following phase reads the
    * result back with the same key, so the keys must stay distinct.
    */
   private static final String PREPARE_FILE_FUTURE = "prepare-file-future";
   private static final String GET_RUNTIME_FUTURE = "get-runtime-future";
   private static final String GET_VM_DATASTORES_FUTURE = "get-vm-datastores-future";
   private static final String GET_ISO_DATASTORES_FUTURE = "get-iso-datastores-future";
   private static final String GET_BEFORE_VM_CONFIG_FUTURE = "get-before-vm-config-future";
   private static final String RECONFIGURE_VM_FUTURE = "reconfigure-vm-future";
   private static final String GET_AFTER_VM_CONFIG_FUTURE = "get-after-vm-config-future";

   /**
    * Controller key given to the new CD-ROM device in createAddCDRomConfigSpec.
    */
   private static final Integer VIRTUAL_CDROM_CONTROLLER_CREATE_KEY = 200;

   /**
    * Property path that InvalidDeviceSpec reports when the server rejects the backing file name of
    * the first and only device change; getVmFutureResult maps that case to ResourceInaccessible.
    */
   private static final String DEVICECHANGE_ZEROTH_DEVICE_BACKING_FILENAME = "deviceChange[0].device.backing.fileName";

   @Autowired
   private VcVimHandleFactory vcVimHandleFactory;
   @Autowired
   private SimpleActivityExecutor simpleExecutor;

   /**
    * vmId and isoLibraryItemId come from the constructor; vmName is filled in phaseGetVmRuntime
    * and is used only in log and error messages.
    */
   private String vmId;
   private String vmName;
   private String isoLibraryItemId;
   /**
    * Set in phaseGetBeforeVMConfig; used both as the CD-ROM backing file name and to match the new
    * device in phaseVerifyMount.
    */
   private String isoFilePathWithDS;
   private PreparedIsoInfo preparedIsoInfo;

   /**
    * Keys of the devices the VM had before the reconfigure, filled in phaseMountIso and read in
    * phaseVerifyMount.
    */
   private Set<Integer> currentDevices = new HashSet<>();

   public IsoMountActivity() {}

   public IsoMountActivity(URI handle, String isoLibraryItemId, String vmId) {
      // The handle is passed on as a string, and each activity gets a fresh random UUID as its
      // second argument.
      super(handle.toString(), UUID.randomUUID().toString(), TaskConstants.MOUNT_ISO, null);
      this.isoLibraryItemId = isoLibraryItemId;
      this.vmId = vmId;
   }

   @Override
   public void initTarget() {
      // A null reference from validation is reported as NotFound naming the id and the
      // VirtualMachine type; otherwise it becomes the target that every later phase looks up.
      ManagedObjectReference vmMoref = IdUtils.getValidatedMoRef(vmId, VirtualMachine.class);
      if (vmMoref == null) {
         throw VapiErrorBuilder.build(NotFound.class, MessageKeys.validate_id_not_found, vmId,
               VirtualMachine.class.getSimpleName());
      }
      setTarget(vmMoref);
   }

   public Phase phaseBegin() {
      return PHASES.phaseInvokePrepareIsoFileActivity();
   }

   /**
    * Submits the prepare activity to the executor without waiting; its result is read in the next
    * phase.
    */
   public Phase phaseInvokePrepareIsoFileActivity() {

      // The child activity is given a random UUID as its handle.
      PrepareIsoFileActivity prepareIsoFileActivity = new PrepareIsoFileActivity(
            URI.create(UUID.randomUUID().toString()), isoLibraryItemId);

      ListenableFuture<PreparedIsoInfo> prepareIsoFuture = simpleExecutor.submit
            (prepareIsoFileActivity);
      registerFuture(PREPARE_FILE_FUTURE, prepareIsoFuture);

      return PHASES.phaseGetVmRuntime();
   }

   @SneakyThrows
   public Phase phaseGetVmRuntime() {
      try {
         // If preparation failed, the activity finishes with the underlying cause, or with the
         // ExecutionException itself when it has no cause, and no VM call is made.
         preparedIsoInfo = getFutureResult(PREPARE_FILE_FUTURE);
      } catch (ExecutionException e) {
         logger.error("Failed to prepare ISO file in item {} ", isoLibraryItemId, e.getCause());
         return finish(e.getCause() == null ? e : e.getCause());
      }

      VirtualMachine virtualMachine;
      // The VM name is read while the handle is borrowed; the runtime request is issued on the
      // returned VM object after the handle is closed.
      try (VcVimHandle vcHandle = vcVimHandleFactory.borrow()) {
         virtualMachine = vcHandle.getManagedObject(VirtualMachine.class, getTarget());
         vmName = virtualMachine.getName();
      }
      // The BlockingFuture receives the runtime info asynchronously, and the next phase reads it
      // through the registered key.
      BlockingFuture<RuntimeInfo> getRuntimeFuture = new BlockingFuture<>();
      virtualMachine.getRuntime(getRuntimeFuture);
      registerFuture(GET_RUNTIME_FUTURE, getRuntimeFuture);
      return PHASES.phaseGetVmDatastores();
   }

   @SneakyThrows
   public Phase phaseGetVmDatastores() {

      RuntimeInfo vmRuntime = getUncheckedFutureResult(GET_RUNTIME_FUTURE);
      logger.info("phaseGetVmDatastores() - vmRuntime = {}", vmRuntime);

      // first get the vim host of this vm
      HostSystem host;
      // The host the VM is registered on; its datastores decide whether the ISO can be reached.
      ManagedObjectReference hostMoRef = vmRuntime.getHost();

      try (VcVimHandle vcHandle = vcVimHandleFactory.borrow()) {
         host = vcHandle.getInventory().getHostSystem(hostMoRef);
         logger.debug("phaseGetVmDatastores() - host = {}", host.getName());
      }
      BlockingFuture<ManagedObjectReference[]> getDatastoreFuture = new BlockingFuture<>();
      host.getDatastore(getDatastoreFuture);
      registerFuture(GET_VM_DATASTORES_FUTURE, getDatastoreFuture);
      return PHASES.phaseGetIsoDatastore();

   }

   @SneakyThrows
   public Phase phaseGetIsoDatastore() {

      // The ISO is accessible only when its datastore reference is one of the host's datastores;
      // otherwise an InvalidArgument naming the item and VM is thrown before the VM is changed.
      ManagedObjectReference[] esxDatastores =
            getUncheckedFutureResult(GET_VM_DATASTORES_FUTURE);
      logger.debug("phaseMountIso() - ISO datastore = {}, VM datastore count = {}",
                   preparedIsoInfo.getIsoDatastoreMoRef(), esxDatastores.length);
      boolean isIsoAccessible = ArrayUtils.contains(esxDatastores,
                                                    preparedIsoInfo.getIsoDatastoreMoRef());

      // Throw an error if the ISO datastore is not accessible by the VM
      if (!isIsoAccessible) {
         throw VapiErrorBuilder.build(InvalidArgument.class, MessageKeys.iso_not_accessible_to_vm,
                                preparedIsoInfo.getIsoLibraryItemName(), vmName);
      }
      Datastore targetDatastore;
      try (VcVimHandle vcHandle = vcVimHandleFactory.borrow()) {
         // A stub for the ISO datastore is created so that its display name can be fetched for the
         // datastore path.
         targetDatastore = vcHandle.getSvc().getStubFactory().getDatastore(preparedIsoInfo.getIsoDatastoreMoRef());
      }
      BlockingFuture<String> getIsoDatastoreFuture = new BlockingFuture<>();
      targetDatastore.getName(getIsoDatastoreFuture);
      registerFuture(GET_ISO_DATASTORES_FUTURE, getIsoDatastoreFuture);
      return PHASES.phaseGetBeforeVMConfig();
   }

   @SneakyThrows
   public Phase phaseGetBeforeVMConfig() {

      String isoDatastoreName = getUncheckedFutureResult(GET_ISO_DATASTORES_FUTURE);

      // For a datastore named ds1 and an ISO path isos/a.iso this gives "[ds1] isos/a.iso".
      isoFilePathWithDS = "[" + isoDatastoreName + "] " + preparedIsoInfo.getIsoFilePath();

      // The configuration read here is the baseline of existing devices; a failure reading it goes
      // through getVmFutureResult's error mapping.
      try (VcVimHandle vcHandle = vcVimHandleFactory.borrow()) {
         VirtualMachine virtualMachine = vcHandle.getManagedObject(VirtualMachine.class, getTarget());
         BlockingFuture<ConfigInfo> getVMConfigFuture = new BlockingFuture<>();
         virtualMachine.getConfig(getVMConfigFuture);
         registerFuture(GET_BEFORE_VM_CONFIG_FUTURE, getVMConfigFuture);
      }
      return PHASES.phaseMountIso();
   }

   @SneakyThrows
   public Phase phaseMountIso() {
      // The power state or device errors of the VM surface here or after the reconfigure, and
      // getVmFutureResult maps both.
      ConfigInfo configInfo = getVmFutureResult(GET_BEFORE_VM_CONFIG_FUTURE);

      // save the previous set of devices so we can determine which device we added
      for (VirtualDevice device : configInfo.getHardware().getDevice()) {
         currentDevices.add(device.getKey());
      }

      try (VcVimHandle vcHandle = vcVimHandleFactory.borrow()) {
         // The backing points at the datastore-qualified path built in the previous phase.
         VirtualCdrom.IsoBackingInfo
               isoBackingInfo = new VirtualCdromImpl.IsoBackingInfoImpl();
         isoBackingInfo.setFileName(isoFilePathWithDS);

         VirtualMachine virtualMachine = vcHandle.getManagedObject
                 (VirtualMachine.class, getTarget());
         ConfigSpec configSpec = createAddCDRomConfigSpec(isoBackingInfo);
         logger.info("phaseMountIso - about to reconfigure the VM ({}) to add the CD ROM ({})",
                     virtualMachine.getName(), configSpec.getDeviceChange()[0].getDevice());
         // reconfigure returns a task reference, and monitorTask yields a future for that task; a
         // VimFault thrown while submitting finishes the activity with that fault, while a failure
         // of the task itself surfaces in the next phase.
         ManagedObjectReference taskMoref = virtualMachine.reconfigure(configSpec);
         Future<ManagedObjectReference> reconfigureFuture = vcHandle.monitorTask(taskMoref);
         registerFuture(RECONFIGURE_VM_FUTURE, reconfigureFuture);
      } catch (VimFault vimFault) {
         logger.error("Encountered error while reconfiguring the VM", vimFault);
         return finish(vimFault);
      }
      return PHASES.phaseGetAfterVMConfig();
   }

   @SneakyThrows
   public Phase phaseGetAfterVMConfig() {
      // Only the outcome of the reconfigure task matters here; the value is discarded, and a
      // failure is mapped to a vAPI error before the configuration is read again.
      getVmFutureResult(RECONFIGURE_VM_FUTURE);

      logger.info("phaseVerifyMount - Completed IsoMountActivity {} successfully.", getEntityIdAsUri());

      try (VcVimHandle vcHandle = vcVimHandleFactory.borrow()) {
         VirtualMachine virtualMachine = vcHandle.getManagedObject(VirtualMachine.class, getTarget());
         BlockingFuture<ConfigInfo> getVMConfigFuture = new BlockingFuture<>();
         virtualMachine.getConfig(getVMConfigFuture);
         registerFuture(GET_AFTER_VM_CONFIG_FUTURE, getVMConfigFuture);
      }
      return PHASES.phaseVerifyMount();
   }

   public Phase phaseVerifyMount() {
      // A new device must meet three tests: its key was not present before, it has ISO backing,
      // and its file name equals isoFilePathWithDS as a File path.
      ConfigInfo configInfo = getVmFutureResult(GET_AFTER_VM_CONFIG_FUTURE);

      // determine which device this mount operation added to the VM
      int deviceKey = -1;
      // For example, with keys {100, 3000} before and {100, 3000, 3002} after, where 3002 is
      // backed by "[ds1] isos/a.iso", the loop stops at 3002 and the result is "3002".
      for (VirtualDevice virtualDevice : configInfo.getHardware().getDevice()) {
         if (!currentDevices.contains(virtualDevice.getKey())) {
            VirtualDevice.BackingInfo backingInfo = virtualDevice.getBacking();
            if (backingInfo instanceof VirtualCdrom.IsoBackingInfo) {
               VirtualCdrom.IsoBackingInfo isoBackingInfo = (VirtualCdrom.IsoBackingInfo) backingInfo;
               File deviceBackedIso = new File(isoBackingInfo.getFileName());
               File isoFilePathObject = new File(isoFilePathWithDS);
               if (deviceBackedIso.equals(isoFilePathObject)) {
                  deviceKey = virtualDevice.getKey();
                  break;
               }
            }
         }
      }
      // A key of -1 means no device matched, so the reconfigure is reported as an
      // InternalServerError naming the path and VM.
      if (deviceKey == -1) {
         throw VapiErrorBuilder.build(InternalServerError.class,
               MessageKeys.vm_reconfigure_failed_for_iso_mount,
               isoFilePathWithDS, vmName);
      }
      logger.info("Finishing up IsoMountActivity for vAPI call Iso.mount(isoLibraryItemId = {}, vmId = {})",
            isoLibraryItemId, vmId);
      // The device key is returned as a string as the activity result.
      return finish(String.valueOf(deviceKey));
   }

   /**
    * Reads a registered VM-call future and maps the cause of any failure to a vAPI error.
    * InvalidPowerState becomes NotAllowedInCurrentState with the existing and requested states.
    * TooManyDevices also becomes NotAllowedInCurrentState. InvalidDeviceSpec on the backing file
    * name becomes ResourceInaccessible. Anything else becomes InternalServerError carrying the
    * exception message, and that includes InvalidDeviceSpec on any other property. It relies on
    * preparedIsoInfo, which is set before any VM call.
    */
   private <T> T getVmFutureResult(String future) {
      try {
         return getFutureResult(future);
      } catch (Exception e) {
         logger.error("Failure for phase {}", future, e);
         Throwable cause = e.getCause();
         if (cause instanceof InvalidPowerState) {
            InvalidPowerState ips = (InvalidPowerState) cause;
            throw VapiErrorBuilder.build(NotAllowedInCurrentState.class, MessageKeys.invalid_power_state_mount,
                  preparedIsoInfo.getIsoLibraryItemName(), vmName, ips.getExistingState(), ips.getRequestedState());
         }
         if (cause instanceof TooManyDevices) {
            throw VapiErrorBuilder.build(NotAllowedInCurrentState.class, MessageKeys.too_many_devices,
                  preparedIsoInfo.getIsoLibraryItemName(), vmName);
         }
         if (cause instanceof InvalidDeviceSpec) {
            InvalidDeviceSpec invalidDeviceSpec = (InvalidDeviceSpec) cause;
            // Only the backing file name property counts as an inaccessible ISO; an
            // InvalidDeviceSpec on any other property falls through to the generic error below.
            if (DEVICECHANGE_ZEROTH_DEVICE_BACKING_FILENAME.equals(invalidDeviceSpec.getProperty())) {
               throw VapiErrorBuilder.build(ResourceInaccessible.class, MessageKeys.iso_not_accessible_for_mounting,
                     preparedIsoInfo.getIsoLibraryItemName(), vmName, preparedIsoInfo.getIsoFileName());
            }
         }
         throw VapiErrorBuilder.build(InternalServerError.class,
               MessageKeys.vm_communication_failed_for_iso_mount,
               isoFilePathWithDS, vmName, e.getMessage());
      }
   }

   /**
    * Builds a reconfigure spec that holds one add operation for a CD-ROM with the given ISO
    * backing.
    */
   private ConfigSpec createAddCDRomConfigSpec(VirtualCdrom.IsoBackingInfo isoBackingInfo) {

      VirtualDevice virtualCdrom = new VirtualCdromImpl();

      // key will be overwritten by the server as it returns a new available key for the new VirtualDevice
      virtualCdrom.setKey(-1);
      // Ties the new CD-ROM to the controller key defined above.
      virtualCdrom.setControllerKey(VIRTUAL_CDROM_CONTROLLER_CREATE_KEY);
      virtualCdrom.setBacking(isoBackingInfo);

      ConfigSpec configSpec = new ConfigSpecImpl();
      VirtualDeviceSpec[] virtualDeviceSpecs = new VirtualDeviceSpec[1];

      virtualDeviceSpecs[0] = new VirtualDeviceSpecImpl();
      virtualDeviceSpecs[0].setDevice(virtualCdrom);
      // The add operation with key -1 asks the server to create a device, so the real key is only
      // known from the configuration read back afterwards.
      virtualDeviceSpecs[0].setOperation(VirtualDeviceSpec.Operation.add);
      configSpec.setDeviceChange(virtualDeviceSpecs);

      return configSpec;
   }
}
