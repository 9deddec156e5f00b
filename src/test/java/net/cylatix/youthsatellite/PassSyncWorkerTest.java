/*
 * Checks that the two unique works in OLD, each enqueued with PassSyncWorker after a one-day
 * delay, end up cancelled in two cases: when PassSyncWorker itself runs, which must also succeed,
 * and when MainActivity starts again.
 */
package net.cylatix.youthsatellite;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PassSyncWorkerTest {
  private static final String[] OLD = {"satellite-selected-passes", "satellite-selected-passes-check"};

  /** The old background sync's works, as an updated phone still holds them. */
  private static WorkManager persistOldWorks(MainActivity app) {
    WorkManager work = WorkManager.getInstance(app);
    for (String name : OLD) {
      // The one-day delay keeps these works pending throughout the test, so only a cancellation
      // can change their state.
      work.enqueueUniqueWork(name, ExistingWorkPolicy.REPLACE,
        new OneTimeWorkRequest.Builder(PassSyncWorker.class).setInitialDelay(1, TimeUnit.DAYS).build());
    }
    return work;
  }

  private static void assertOldWorksCancelled(WorkManager work) throws Exception {
    for (String name : OLD) {
      assertEquals(name, WorkInfo.State.CANCELLED, work.getWorkInfosForUniqueWork(name).get().get(0).getState());
    }
  }

  @Test
  public void runningTheWorkerCancelsBothOldWorksAndSucceeds() throws Exception {
    WorkManager work = persistOldWorks(Host.start().get());
    OneTimeWorkRequest run = new OneTimeWorkRequest.Builder(PassSyncWorker.class).build();
    work.enqueue(run);
    UUID id = run.getId();
    WorkInfo.State state = null;
    // Idles the main looper and polls until the run succeeds or 10 s pass.
    for (long end = System.currentTimeMillis() + 10_000; state != WorkInfo.State.SUCCEEDED && System.currentTimeMillis() < end; Thread.sleep(20)) {
      shadowOf(Looper.getMainLooper()).idle();
      state = work.getWorkInfoById(id).get().getState();
    }
    assertEquals(WorkInfo.State.SUCCEEDED, state);
    assertOldWorksCancelled(work);
  }

  @Test
  public void startingTheAppCancelsBothOldWorks() throws Exception {
    WorkManager work = persistOldWorks(Host.start().get());
    // Host.start's activity started before the works existed, so a second activity is needed to
    // show that starting the app cancels them.
    Robolectric.buildActivity(MainActivity.class).setup();
    assertOldWorksCancelled(work);
  }
}
