// Stand-in for the vAPI endpoint that hosts the service: serves calls read from standard input.
package standin;

import com.vmware.iso.activities.GetDatastorePathActivity;
import com.vmware.iso.impl.VapiUtils;
import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vapi.bindings.server.InvocationContext;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vcenter.iso.ImageProvider;
import com.vmware.vcloud.activity.toolkit.simple.executor.SimpleActivityExecutor;
import com.vmware.vsphere.vcde.activation.Activation;

import java.net.URI;
import java.util.Map;
import java.util.Objects;
import java.util.Scanner;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Loads the service's context, then reads one call a line, {@code mount <libraryItem> <vm>},
 * {@code unmount <vm> <cdrom>} or {@code path <libraryItem>}, and prints its answer.
 */
public class IsoEndpoint {

   public static void main(String[] args) throws Exception {
      try (ClassPathXmlApplicationContext context =
                 new ClassPathXmlApplicationContext("iso-context.xml");
           Scanner lines = new Scanner(System.in)) {
         ImageProvider image = context.getBean(ImageProvider.class);
         SimpleActivityExecutor executor = context.getBean(SimpleActivityExecutor.class);
         while (lines.hasNextLine()) {
            String line = lines.nextLine().trim();
            String[] call = line.split("\\s+");
            String opId = "op-" + UUID.randomUUID();
            Activation.setOperationId(opId);
            try {
               Future<?> answer = switch (call[0] + "/" + (call.length - 1)) {
                  case "mount/2" -> {
                     Context<String> asyncContext = new Context<>(opId);
                     image.mount(call[1], call[2], asyncContext);
                     yield asyncContext;
                  }
                  case "unmount/2" -> {
                     Context<Void> asyncContext = new Context<>(opId);
                     image.unmount(call[1], call[2], asyncContext);
                     yield asyncContext;
                  }
                  case "path/1" -> executor.submit(new GetDatastorePathActivity(
                        URI.create(UUID.randomUUID().toString()), call[1]));
                  default -> CompletableFuture.failedFuture(new IllegalArgumentException(
                        "calls: mount <libraryItem> <vm>, unmount <vm> <cdrom>, path <libraryItem>"));
               };
               System.out.println(line + " -> " + Objects.toString(answer.get(), "done"));
            } catch (ExecutionException e) {
               System.out.println(line + " -> " + e.getCause().getClass().getSimpleName() + ": "
                     + e.getCause().getMessage());
            }
         }
      }
   }

   /**
    * The AsyncContext of one call, which carries its op id; a Future of its answer.
    */
   public static class Context<T> extends CompletableFuture<T> implements AsyncContext<T> {

      private final ExecutionContext executionContext;

      public Context(String opId) {
         // The security context is null here, while a vAPI endpoint fills it from the caller's
         // authenticated session.
         this.executionContext = new ExecutionContext(
               new ExecutionContext.ApplicationData(Map.of(VapiUtils.OP_ID, opId)), null);
      }

      @Override
      public InvocationContext getInvocationContext() {
         return () -> executionContext;
      }

      @Override
      public void setResult(T result) {
         complete(result);
      }

      @Override
      public void setError(RuntimeException error) {
         completeExceptionally(error);
      }
   }
}
