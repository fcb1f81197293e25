// Stand-in for vCenter: its inventory, VM reconfigure tasks and content library, in memory.
package standin;

import com.vmware.content.library.Item;
import com.vmware.content.library.ItemModel;
import com.vmware.content.library.StorageBacking;
import com.vmware.content.library.SubscribedItem;
import com.vmware.content.library.item.DownloadSession;
import com.vmware.content.library.item.DownloadSessionModel;
import com.vmware.content.library.item.Storage;
import com.vmware.content.library.item.StorageTypes;
import com.vmware.content.library.item.TransferEndpoint;
import com.vmware.content.library.item.downloadsession.File;
import com.vmware.content.library.item.downloadsession.FileTypes;
import com.vmware.vapi.bindings.client.AsyncCallbackFuture;
import com.vmware.vapi.std.LocalizableMessage;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vim.binding.impl.vim.vm.device.VirtualCdromImpl;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.Description;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.fault.InvalidPowerState;
import com.vmware.vim.binding.vim.fault.TooManyDevices;
import com.vmware.vim.binding.vim.fault.VimFault;
import com.vmware.vim.binding.vim.vm.ConfigInfo;
import com.vmware.vim.binding.vim.vm.ConfigSpec;
import com.vmware.vim.binding.vim.vm.RuntimeInfo;
import com.vmware.vim.binding.vim.vm.VirtualHardware;
import com.vmware.vim.binding.vim.vm.device.VirtualCdrom;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualDeviceSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandle;
import com.vmware.vsphere.vcde.vspheremgmt.util.IdUtils;

import java.io.IOException;
import java.io.Reader;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * A vCenter held in memory, loaded from stubs/vcenter.properties (or the file named by
 * -Dvcenter.inventory=), one attribute a line: {@code <id>.<attribute>=<value>}. Datastores have
 * a name and url, hosts a name and the datastores they see, VMs a name, host, power state and
 * CD-ROMs ({@code vm-1.cdrom.<key>=<iso file>}), library items a name, type, datastore, files
 * and, for a subscribed item, the source item whose files it syncs; {@code preparing} marks an
 * item whose file is still being prepared when prepare answers.
 */
public class InMemoryVcenter implements VcVimHandle {

   private static final String POWERED_OFF = "poweredOff";
   private static final int IDE_CONTROLLER_KEY = 200;
   private static final int MAX_DEVICES_ON_IDE_CONTROLLER = 2;
   private static final int FIRST_DEVICE_KEY = 3000;

   private final Properties inventory = new Properties();
   private final Map<String, List<VirtualDevice>> devices = new HashMap<>();
   private final Map<ManagedObjectReference, Future<ManagedObjectReference>> tasks =
         new ConcurrentHashMap<>();
   private final AtomicInteger lastId = new AtomicInteger();

   public InMemoryVcenter() throws IOException {
      try (Reader reader = Files.newBufferedReader(
            Paths.get(System.getProperty("vcenter.inventory", "stubs/vcenter.properties")))) {
         inventory.load(reader);
      }
      for (String key : inventory.stringPropertyNames()) {
         String[] cdrom = key.split("\\.");
         if (cdrom.length == 3 && cdrom[1].equals("cdrom")) {
            VirtualCdrom.IsoBackingInfo backing = new VirtualCdromImpl.IsoBackingInfoImpl();
            backing.setFileName(inventory.getProperty(key));
            VirtualDevice device = new VirtualCdromImpl();
            device.setKey(Integer.parseInt(cdrom[2]));
            device.setControllerKey(IDE_CONTROLLER_KEY);
            device.setBacking(backing);
            add(cdrom[0], device);
         }
      }
   }

   /**
    * @return the content library service of that type
    */
   public <T> T contentLibrary(Class<T> type) {
      Map<Class<?>, Object> services = Map.of(
            Item.class, (Item) this::getItem,
            SubscribedItem.class, (SubscribedItem) this::sync,
            Storage.class, (Storage) this::listStorage,
            DownloadSession.class, new Sessions(),
            File.class, new SessionFiles());
      return type.cast(services.get(type));
   }

   @Override
   public <T> T getManagedObject(Class<T> type, ManagedObjectReference moRef) {
      return type.cast(new Vm(moRef.getValue()));
   }

   @Override
   public Future<ManagedObjectReference> monitorTask(ManagedObjectReference task) {
      return tasks.remove(task);
   }

   @Override
   public Inventory getInventory() {
      return host -> new Host(host.getValue());
   }

   @Override
   public Svc getSvc() {
      return () -> this::datastore;
   }

   @Override
   public void close() {
   }

   private Datastore datastore(ManagedObjectReference moRef) {
      return name -> name.complete(property(moRef.getValue(), "name"));
   }

   private String property(String id, String attribute) {
      return inventory.getProperty(id + "." + attribute);
   }

   /**
    * @return whether the object has the attribute; if not, the callback answers NotFound
    */
   private boolean exists(String id, String attribute, CompletableFuture<?> callback) {
      if (property(id, attribute) != null) {
         return true;
      }
      callback.completeExceptionally(new NotFound(new LocalizableMessage(
            "com.vmware.vapi.std.errors.not_found", "Object " + id + " was not found.")));
      return false;
   }

   private synchronized List<VirtualDevice> devices(String vmId) {
      return devices.computeIfAbsent(vmId, id -> new ArrayList<>());
   }

   private synchronized void add(String vmId, VirtualDevice device) {
      devices(vmId).add(device);
      device.setDeviceInfo(new Description("CD/DVD drive " + devices(vmId).size()));
   }

   /**
    * Changes the devices as vCenter does: an IDE CD-ROM is added or removed only while the VM
    * is powered off, the IDE controller holds at most two devices, and an added device gets a
    * key of its own.
    */
   private synchronized void reconfigure(String vmId, ConfigSpec spec) {
      List<VirtualDevice> vmDevices = devices(vmId);
      for (VirtualDeviceSpec change : spec.getDeviceChange()) {
         VirtualDevice device = change.getDevice();
         String powerState = property(vmId, "power");
         if (!POWERED_OFF.equals(powerState)) {
            // Every device change needs the VM powered off here, whereas vCenter lets the ISO
            // backing of an existing CD-ROM be changed while the VM is running.
            throw new InvalidPowerState(powerState, POWERED_OFF);
         }
         if (change.getOperation() == VirtualDeviceSpec.Operation.remove) {
            vmDevices.removeIf(vmDevice -> vmDevice.getKey() == device.getKey());
         } else if (vmDevices.stream().filter(vmDevice -> Objects.equals(
               vmDevice.getControllerKey(), device.getControllerKey()))
               .count() >= MAX_DEVICES_ON_IDE_CONTROLLER) {
            throw new TooManyDevices();
         } else {
            device.setKey(vmDevices.stream().mapToInt(VirtualDevice::getKey).max()
                  .orElse(FIRST_DEVICE_KEY - 1) + 1);
            add(vmId, device);
         }
      }
   }

   private class Vm implements VirtualMachine {

      private final String id;

      Vm(String id) {
         this.id = id;
      }

      @Override
      public String getName() {
         return property(id, "name");
      }

      @Override
      public void getRuntime(BlockingFuture<RuntimeInfo> result) {
         result.complete(new RuntimeInfo(IdUtils.getMoRef(property(id, "host"))));
      }

      @Override
      public void getConfig(BlockingFuture<ConfigInfo> result) {
         synchronized (InMemoryVcenter.this) {
            result.complete(new ConfigInfo(
                  new VirtualHardware(devices(id).toArray(new VirtualDevice[0]))));
         }
      }

      @Override
      public ManagedObjectReference reconfigure(ConfigSpec spec) {
         CompletableFuture<ManagedObjectReference> task = new CompletableFuture<>();
         try {
            // The change is applied before the task reference is returned, so the task is already
            // done when monitored, whereas vCenter returns a running task and applies the change
            // afterwards.
            InMemoryVcenter.this.reconfigure(id, spec);
            task.complete(IdUtils.getMoRef(id));
         } catch (VimFault fault) {
            task.completeExceptionally(fault);
         }
         ManagedObjectReference taskMoRef =
               new ManagedObjectReference("Task", "task-" + lastId.incrementAndGet());
         tasks.put(taskMoRef, task);
         return taskMoRef;
      }
   }

   private class Host implements HostSystem {

      private final String id;

      Host(String id) {
         this.id = id;
      }

      @Override
      public String getName() {
         return property(id, "name");
      }

      @Override
      public void getDatastore(BlockingFuture<ManagedObjectReference[]> result) {
         result.complete(Arrays.stream(property(id, "datastores").split(","))
               .map(IdUtils::getMoRef).toArray(ManagedObjectReference[]::new));
      }
   }

   private void getItem(String itemId, AsyncCallbackFuture<ItemModel> callback) {
      if (exists(itemId, "name", callback)) {
         callback.complete(new ItemModel(property(itemId, "name"), property(itemId, "type"),
               property(itemId, "source")));
      }
   }

   /**
    * A subscribed item holds the files of its source once it is synced.
    */
   private void sync(String itemId, boolean forceSyncContent, AsyncCallbackFuture<Void> callback) {
      if (exists(itemId, "source", callback)) {
         // The files are copied at once and forceSyncContent is ignored, while the content library
         // syncs after answering and, without forceSyncContent, may sync only metadata for an
         // on-demand library.
         inventory.setProperty(itemId + ".files", property(property(itemId, "source"), "files"));
         callback.complete(null);
      }
   }

   private void listStorage(String itemId, AsyncCallbackFuture<List<StorageTypes.Info>> callback) {
      if (exists(itemId, "name", callback)) {
         String datastoreId = property(itemId, "datastore");
         callback.complete(datastoreId == null ? List.of() :
               List.of(new StorageTypes.Info(new StorageBacking(datastoreId))));
      }
   }

   private class Sessions implements DownloadSession {

      @Override
      public void create(String clientToken, DownloadSessionModel createSpec,
            AsyncCallbackFuture<String> callback) {
         if (exists(createSpec.getLibraryItemId(), "name", callback)) {
            // clientToken is ignored, so a repeated create opens a second session, whereas the
            // content library uses the token to make create idempotent.
            String sessionId = "session-" + lastId.incrementAndGet();
            inventory.setProperty(sessionId + ".item", createSpec.getLibraryItemId());
            callback.complete(sessionId);
         }
      }

      @Override
      public void delete(String sessionId, AsyncCallbackFuture<Void> callback) {
         if (exists(sessionId, "item", callback)) {
            inventory.remove(sessionId + ".item");
            callback.complete(null);
         }
      }
   }

   private class SessionFiles implements File {

      @Override
      public void list(String sessionId, AsyncCallbackFuture<List<FileTypes.Info>> callback) {
         if (exists(sessionId, "item", callback)) {
            String files = property(property(sessionId, "item"), "files");
            callback.complete(Arrays.stream(StringUtils.split(StringUtils.defaultString(files), ','))
                  .map(name -> new FileTypes.Info(name, null, null)).collect(Collectors.toList()));
         }
      }

      /**
       * The file of an item marked {@code preparing} is still being prepared when this answers,
       * and prepared once its status is read again.
       */
      @Override
      public void prepare(String sessionId, String fileName, FileTypes.EndpointType endpointType,
            AsyncCallbackFuture<FileTypes.Info> callback) {
         // The file name is not checked against the item's files, so an unknown file still gets an
         // answer, where the content library answers NotFound.
         answer(sessionId, fileName, property(property(sessionId, "item"), "preparing") == null
               ? FileTypes.PrepareStatus.PREPARED : FileTypes.PrepareStatus.PREPARING, callback);
      }

      @Override
      public void get(String sessionId, String fileName, AsyncCallbackFuture<FileTypes.Info> callback) {
         // The status is always PREPARED here, while the content library reports the file's
         // current preparation status, which may still be PREPARING or an error.
         answer(sessionId, fileName, FileTypes.PrepareStatus.PREPARED, callback);
      }

      /**
       * A DIRECT endpoint is the file on its datastore: the datastore url, the item id, the file.
       */
      private void answer(String sessionId, String fileName, FileTypes.PrepareStatus status,
            AsyncCallbackFuture<FileTypes.Info> callback) {
         if (exists(sessionId, "item", callback)) {
            String itemId = property(sessionId, "item");
            // endpointType is ignored, so every answer carries the datastore path, while the
            // content library gives an HTTPS download url for an HTTPS endpoint.
            URI uri = URI.create(property(property(itemId, "datastore"), "url") + itemId + "/" + fileName);
            callback.complete(new FileTypes.Info(fileName, status, new TransferEndpoint(uri)));
         }
      }
   }
}
