/*
 * Drives the ISO service's mount, unmount and datastore-path jobs end to end, and checks the error
 * each one reports for bad input. Each test builds a new Spring context from iso-context.xml and
 * closes it afterwards, so no test sees beans left by another. The mount and unmount helpers hand
 * ImageImpl an IsoEndpoint.Context, which the test then reads as a Future. The path helper submits
 * GetDatastorePathActivity to the context's SimpleActivityExecutor. The cdroms helper reads a VM's
 * devices back through a borrowed vim handle. assertError unwraps the ExecutionException of any of
 * these Futures and compares the cause's simple class name and message with the expected pair.
 */
package com.vmware.iso;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.vmware.iso.activities.GetDatastorePathActivity;
import com.vmware.iso.impl.ImageImpl;
import com.vmware.iso.impl.MessageKeys;
import com.vmware.iso.impl.VapiUtils;
import com.vmware.iso.settings.IsoStressServiceImpl;
import com.vmware.vcenter.isointernal.IsoStressServiceProvider;
import com.vmware.vcloud.activity.toolkit.simple.executor.SimpleActivityExecutor;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.vm.ConfigInfo;
import com.vmware.vim.binding.vim.vm.device.VirtualCdrom;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vsphere.vcde.activation.Activation;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandleFactory;
import com.vmware.vsphere.vcde.vspheremgmt.util.IdUtils;

import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import standin.IsoEndpoint;

/**
 * The jobs of the ISO service, each through its own context on the shipped inventory of the
 * stand-in vCenter, then the checks they rest on.
 */
@Timeout(30)
class IsoServiceTest {

   /**
    * Rebuilt before every test and closed after it; every helper looks its beans up here, so the
    * helpers work only between start and stop.
    */
   private ClassPathXmlApplicationContext context;

   @BeforeEach
   void start() {
      context = new ClassPathXmlApplicationContext("iso-context.xml");
   }

   @AfterEach
   void stop() {
      // Closing destroys the context's singleton beans, so the next test's start creates fresh
      // ones.
      context.close();
   }

   @Test
   void mountAddsCdromBackedByIsoFile() throws Exception {
      // get() blocks until the mount answers; the answer is the key of the new CD-ROM, which the
      // expected entry below is built from.
      String key = mount("item-1", "vm-1").get();
      // The list must hold exactly one entry: the new device's key, a space, then the datastore
      // path of the item's ISO file, as cdroms formats it.
      assertEquals(List.of(key + " [datastore1] item-1/ubuntu-22.04.iso"), cdroms("vm-1"));
   }

   @Test
   void unmountRemovesCdrom() throws Exception {
      String key = mount("item-1", "vm-1").get();
      // A successful unmount answers with null, since its Future is of Void.
      assertNull(unmount("vm-1", key).get());
      // An empty list means vm-1 has no devices left once the mount is undone.
      assertEquals(List.of(), cdroms("vm-1"));
   }

   @Test
   void datastorePathOfIsoItem() throws Exception {
      // The path is in datastore notation: the datastore name in brackets, then a folder named by
      // the item id, then the ISO file name.
      assertEquals("[datastore1] item-1/ubuntu-22.04.iso", path("item-1").get());
      assertEquals("[datastore1] item-8/rhel-9.iso", path("item-8").get());
   }

   @Test
   void failureReachesAsyncContextAsVapiError() {
      // item-3 is an ovf item, so the mount fails; the Context's Future must then throw
      // InvalidArgument with the rendered message.
      assertError("InvalidArgument", "Library item photon-5 is of type ovf, not iso.",
            mount("item-3", "vm-1"));
   }

   @Test
   void invocationConfigCarriesOperationId() {
      // The operation id is held per thread, so it has to be set on this same thread before the
      // config is read.
      Activation.setOperationId("op-42");
      assertEquals("op-42", VapiUtils.getInvocationConfigForOpId().getExecutionContext()
            .retrieveApplicationData().getProperty(VapiUtils.OP_ID));
   }

   @Test
   void everyMessageKeyHasItsText() {
      for (MessageKeys key : MessageKeys.values()) {
         // The four dummy arguments fill placeholders {0} to {3}; a brace left in the text means
         // the key uses a placeholder beyond those four. The key's name labels the failure.
         assertFalse(key.getDefault("a", "b", "c", "d").contains("{"), key.name());
      }
   }

   @Test
   void contextCreatesStressService() {
      // Lookup by the provider interface fails unless exactly one bean, or one primary bean,
      // implements it, and that bean must be IsoStressServiceImpl.
      assertInstanceOf(IsoStressServiceImpl.class,
            context.getBean(IsoStressServiceProvider.class));
   }

   @ParameterizedTest
   @CsvSource(delimiter = '|', value = {
         "item-4  | InvalidArgument | Library item notes has no type; it must be of type iso.",
         "item-5  | InvalidArgument | Library item drivers holds no .iso file.",
         "item-6  | InvalidArgument | Library item windows-2022 is on no datastore from which to mount it.",
         "item-99 | NotFound        | Object item-99 was not found."})
   void prepareRejectsItemWithoutMountableIsoFile(String item, String error, String message) {
      // These rows go through path only, so each rejection comes from preparing the item's ISO
      // file before any VM is involved.
      assertError(error, message, path(item));
   }

   @Test
   void subscribedItemIsSyncedThenMounts() throws Exception {
      // item-2 mounts like item-1, with its file found under its own folder on datastore1.
      String key = mount("item-2", "vm-1").get();
      assertEquals(List.of(key + " [datastore1] item-2/ubuntu-22.04.iso"), cdroms("vm-1"));
   }

   @ParameterizedTest
   @CsvSource(delimiter = '|', value = {
         "item-1 | vm1  | NotFound                 | VirtualMachine vm1 was not found.",
         "item-7 | vm-1 | InvalidArgument          | Library item centos-9 is on a datastore that the host of virtual machine web-01 does not see.",
         "item-1 | vm-2 | NotAllowedInCurrentState | Cannot mount library item ubuntu-22.04 on virtual machine db-01: it is poweredOn and must be poweredOff.",
         "item-1 | vm-3 | NotAllowedInCurrentState | Cannot mount library item ubuntu-22.04 on virtual machine build-01: its CD-ROM controller is full."})
   void mountRejects(String item, String vm, String error, String message) {
      // In the rows, vm1 lacks the hyphen, so no such VM exists; item-7's datastore is not seen by
      // vm-1's host; vm-2 is powered on; and vm-3's CD-ROM controller is full.
      assertError(error, message, mount(item, vm));
   }

   @ParameterizedTest
   @CsvSource(delimiter = '|', value = {
         "vm-1 | abc  | NotFound                 | Device abc was not found on virtual machine web-01.",
         "vm-1 | 4000 | NotFound                 | Device 4000 was not found on virtual machine web-01.",
         "vm-2 | 3000 | NotAllowedInCurrentState | Cannot unmount device 3000 from virtual machine db-01: it is poweredOn and must be poweredOff."})
   void unmountRejects(String vm, String cdrom, String error, String message) {
      // A cdrom id that is not a number, and a number that matches no device, both give NotFound;
      // on the powered-on vm-2 the unmount gives NotAllowedInCurrentState.
      assertError(error, message, unmount(vm, cdrom));
   }

   private Future<String> mount(String item, String vm) {
      // The Context is both the answer passed to ImageImpl and the Future the test waits on.
      IsoEndpoint.Context<String> answer = new IsoEndpoint.Context<>("op-mount");
      context.getBean(ImageImpl.class).mount(item, vm, answer);
      return answer;
   }

   private Future<Void> unmount(String vm, String cdrom) {
      IsoEndpoint.Context<Void> answer = new IsoEndpoint.Context<>("op-unmount");
      context.getBean(ImageImpl.class).unmount(vm, cdrom, answer);
      return answer;
   }

   private Future<String> path(String item) {
      // The activity runs on the executor's pool; if it fails, reading the Future throws an
      // ExecutionException that wraps the activity's error.
      return context.getBean(SimpleActivityExecutor.class)
            .submit(new GetDatastorePathActivity(URI.create("op-path"), item));
   }

   /**
    * @return the CD-ROMs of the VM, each as its key and ISO file
    */
   private List<String> cdroms(String vm) throws Exception {
      // getConfig answers through this future, and get() below waits for it.
      BlockingFuture<ConfigInfo> config = new BlockingFuture<>();
      // The VM is looked up by the managed object reference that IdUtils builds from an id such as
      // vm-1.
      context.getBean(VcVimHandleFactory.class).borrow()
            .getManagedObject(VirtualMachine.class, IdUtils.getMoRef(vm)).getConfig(config);
      // Each device becomes its key, a space and its ISO file name, for example "3000 [datastore1]
      // item-1/ubuntu-22.04.iso". The cast throws ClassCastException for any device whose backing
      // is not an ISO file.
      return Arrays.stream(config.get().getHardware().getDevice())
            .map(device -> device.getKey() + " "
                  + ((VirtualCdrom.IsoBackingInfo) device.getBacking()).getFileName())
            .collect(Collectors.toList());
   }

   private static void assertError(String error, String message, Future<?> answer) {
      // assertThrows also fails the test if the Future completes normally; the cause is the error
      // the service reported.
      Throwable cause = assertThrows(ExecutionException.class, answer::get).getCause();
      // Joining the type and message into one string shows both in a single failure, for example
      // "NotFound: Object item-99 was not found."
      assertEquals(error + ": " + message,
            cause.getClass().getSimpleName() + ": " + cause.getMessage());
   }
}
