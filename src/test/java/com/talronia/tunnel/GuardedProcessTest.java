/*
 * Runs small shell programs under GuardedProcess to check its restart and stop rules. A program
 * that runs for a while and then exits is started once more, stop kills the running copy promptly,
 * a program that exits at once is not restarted, and a missing binary makes start throw. Each run
 * appends its pid to runs.txt and the callback counts restarts, so the tests compare run count,
 * restart count and process liveness.
 */
package com.talronia.tunnel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.velvolin.vpn.TestApp;
import com.velvolin.vpn.util.AppHolder;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class GuardedProcessTest {

  /**
   * The counter is atomic because GuardedProcess calls back on its own timing while the test
   * thread polls the count.
   */
  private final AtomicInteger restarts = new AtomicInteger();

  private final GuardedProcess.RestartCallback callback = new GuardedProcess.RestartCallback() {
    @Override
    public void onRestart() {
      restarts.incrementAndGet();
    }
  };

  private File runs;

  @Before
  public void setUp() {
    TestApp.reset();
    runs = new File(AppHolder.getAppContext().getFilesDir(), "runs.txt");
    // Removes pids left by earlier tests so that pids() counts only this test's runs. The false
    // result for a missing file is ignored.
    runs.delete();
  }

  /** Each launch appends its pid to runs.txt in the working directory, then becomes {@code sleep}. */
  private GuardedProcess start(String seconds) throws IOException {
    // exec replaces the shell with sleep, so the pid that $$ echoes is the pid of the sleeping
    // process itself, which a test later looks up under /proc. runs.txt is a relative path, so the
    // test relies on the program running with the app's files dir as its working directory.
    return new GuardedProcess(new String[]{"sh", "-c", "echo $$ >> runs.txt; exec sleep " + seconds})
      .start(callback);
  }

  private List<String> pids() throws IOException {
    return FileUtils.readLines(runs, "utf-8");
  }

  @Test
  public void restartsAProgramThatRanASecondAndStopKillsIt() throws Exception {
    GuardedProcess guarded = start("1.2");
    TestApp.idleUntil(new Callable<Boolean>() {
      @Override
      public Boolean call() throws Exception {
        // runs.exists() comes first because readLines throws on a missing file, and && skips
        // pids() until the file is there.
        return restarts.get() == 1 && runs.exists() && pids().size() == 2;
      }
    }, 5000);
    long stopStart = System.currentTimeMillis();
    guarded.stop();
    // The second run would last 1.2 s: stop must kill it, not wait for it.
    assertTrue(System.currentTimeMillis() - stopStart < 600);
    // The second recorded pid belongs to the restarted run that stop had to kill; its /proc entry
    // disappears once the process is gone.
    final File proc = new File("/proc/" + pids().get(1));
    TestApp.idleUntil(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return !proc.exists();
      }
    }, 1000);
    assertEquals(2, pids().size());
    assertEquals(1, restarts.get());
  }

  @Test
  public void aQuickExitIsNotRestarted() throws Exception {
    GuardedProcess guarded = start("0");
    // 300 ms leaves room for a restart to happen before stop, so a restart count of zero means
    // none took place.
    Thread.sleep(300);
    guarded.stop();
    assertEquals(1, pids().size());
    assertEquals(0, restarts.get());
  }

  @Test
  public void aMissingProgramThrows() {
    try {
      new GuardedProcess(new String[]{new File(runs.getParentFile(), "absent").getPath()}).start(callback);
      fail("no IOException");
    } catch (IOException expected) {
      // thrown to the caller
    }
  }
}
