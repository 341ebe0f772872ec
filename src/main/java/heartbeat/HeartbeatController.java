/*
 * Records heartbeat entries in storage and later drains them into one compact encoded string.
 * registerHeartbeat stores the current time with a user-agent string on the executor, but only
 * when the pending set is non-empty and the user is unlocked. getHeartbeat reads every stored
 * entry and deletes them, then builds the JSON object
 * {"heartbeats":[{"agent","dates"}],"version":"2"}, gzips it and base64-encodes it. Both storage
 * paths lock on the controller, so a write cannot fall between the read and the delete.
 * createComponent registers the class with a dependency container whose factory method wires in
 * the context, storage key, consumers, user-agent source and executor.
 */
package heartbeat;

import android.content.Context;
import android.util.Base64OutputStream;

import androidx.core.os.UserManagerCompat;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import e8.b_2;

import h7.c_2;
import h7.e_2;
import h7.f0_2;
import h7.r_2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HeartbeatController implements HeartbeatSource, HeartbeatInfo {
   /**
    * Its get() yields the HeartbeatStorage; through the private constructor it is backed by
    * createStorage with the context and storage key.
    */
   private final b_2 store;
   /**
    * Only its size is checked: an empty set makes registerHeartbeat record nothing.
    */
   private final Set pending;
   /**
    * Runs both the payload build and the recording off the caller's thread.
    */
   private final Executor executor;
   private final b_2 userAgentProvider;
   private final Context context;

   /**
    * Defers building storage to the lambda, so no HeartbeatStorage exists until store.get() is
    * first called.
    */
   private HeartbeatController(final Context context, final String storageKey, Set consumers, b_2 userAgentProvider, Executor executor) {
      this(() -> createStorage(context, storageKey), consumers, executor, userAgentProvider, context);
   }

   /**
    * Declares the controller as provider of both HeartbeatSource and HeartbeatInfo, lists its
    * dependencies, and uses create as the factory.
    */
   public static c_2 createComponent() {
      f0_2 backgroundExecutor = f0_2.a(y6.a_2.class, Executor.class);
      return c_2.f(HeartbeatController.class, new Class[]{HeartbeatSource.class, HeartbeatInfo.class}).b(r_2.j(Context.class)).b(r_2.j(w6.e_2.class)).b(r_2.m(HeartbeatConsumer.class)).b(r_2.l(k8.i_2.class)).b(r_2.i(backgroundExecutor)).f((container) -> {
         return create(backgroundExecutor, container);
      }).d();
   }

   /**
    * The storage key is the string returned by o() on the w6.e_2 instance from the container.
    */
   private static HeartbeatController create(f0_2 backgroundExecutor, e_2 container) {
      return new HeartbeatController((Context) container.a(Context.class), ((w6.e_2) container.a(w6.e_2.class)).o(), container.c(HeartbeatConsumer.class), container.e(k8.i_2.class), (Executor) container.d(backgroundExecutor));
   }

   @Override
   public Task getHeartbeat() {
      // While the user is locked, an empty string is returned without reading storage.
      if (!UserManagerCompat.isUserUnlocked(this.context)) {
         return Tasks.forResult("");
      } else {
         return Tasks.call(this.executor, () -> buildPayload());
      }
   }

   private String buildPayload() throws IOException, JSONException {
      synchronized (this) {
         HeartbeatStorage storage = (HeartbeatStorage) this.store.get();
         List heartbeats = storage.getAllHeartbeats();
         // Entries are deleted right after being read, so each heartbeat appears in at most one
         // payload.
         storage.deleteAllHeartbeats();

         JSONArray entries = new JSONArray();
         for (int i = 0; i < heartbeats.size(); ++i) {
            HeartbeatResult heartbeat = (HeartbeatResult) heartbeats.get(i);
            JSONObject entry = new JSONObject();
            entry.put("agent", heartbeat.getUserAgent());
            // Each entry's used dates become a JSON array next to its agent string.
            entry.put("dates", new JSONArray(heartbeat.getUsedDates()));
            entries.put(entry);
         }

         JSONObject payload = new JSONObject();
         payload.put("heartbeats", entries);
         payload.put("version", "2");

         ByteArrayOutputStream output = new ByteArrayOutputStream();
         // 11 = Base64 URL_SAFE | NO_PADDING | NO_WRAP
         try (Base64OutputStream base64 = new Base64OutputStream(output, 11)) {
            // The nested resources close gzip first, writing its trailer into the base64 stream,
            // and then base64, flushing its last characters, before output is read.
            try (OutputStream gzip = new GZIPOutputStream(base64)) {
               gzip.write(payload.toString().getBytes("UTF-8"));
            }
         }
         // Read only after both streams have closed, so the string is complete.
         return output.toString("UTF-8");
      }
   }

   private static HeartbeatStorage createStorage(Context context, String storageKey) {
      return new HeartbeatStorage(context, storageKey);
   }

   /**
    * Stores the current time in milliseconds with the string returned by a() on the user-agent
    * provider.
    */
   private Void recordHeartbeat() {
      synchronized (this) {
         ((HeartbeatStorage) this.store.get()).storeHeartbeat(System.currentTimeMillis(), ((k8.i_2) this.userAgentProvider.get()).a());
         return null;
      }
   }

   public Task registerHeartbeat() {
      // No pending entries means an already completed task with null and no write.
      if (this.pending.size() <= 0) {
         return Tasks.forResult(null);
      } else if (!UserManagerCompat.isUserUnlocked(this.context)) {
         return Tasks.forResult(null);
      } else {
         return Tasks.call(this.executor, () -> recordHeartbeat());
      }
   }

   /**
    * Takes the store directly, so callers can supply their own store instead of the createStorage
    * lambda.
    */
   HeartbeatController(b_2 store, Set pending, Executor executor, b_2 userAgentProvider, Context context) {
      this.store = store;
      this.pending = pending;
      this.executor = executor;
      this.userAgentProvider = userAgentProvider;
      this.context = context;
   }
}
