/*
 * Tests NCMBFile against the backend: random names for unnamed files, the background save, read
 * and delete cycle with progress, cancelling queued background work, and error codes with and
 * without an answer. The cancel test blocks AsyncTask.SERIAL_EXECUTOR to keep background work
 * queued.
 */
package com.calralix.cloud.mb;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.AsyncTask;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import org.junit.Test;

public class NCMBFileTest extends MbTestBase {
  private static final byte[] BYTES = "abc".getBytes(UTF_8);

  private GetDataCallback read() {
    return new GetDataCallback() {
      @Override
      public void done(byte[] data, NCMBException e) {
        calls.add("data " + (e == null ? new String(data, UTF_8) : code(e)));
      }
    };
  }

  @Test
  public void unnamedFileIsSavedUnderAFreeRandomName() throws Exception {
    NCMBFile file = new NCMBFile(BYTES);
    file.save();
    // The generated name is lowercase hex, and a query by that name returns the same bytes.
    assertTrue(file.getName().matches("[0-9a-f]+"));
    assertArrayEquals(BYTES, NCMBFile.getQuery().whereEqualTo("fileName", file.getName()).getFirst().getData());
  }

  @Test
  public void backgroundSaveReadDeleteThenSaveAgain() throws Exception {
    NCMBFile file = new NCMBFile("memo 1.txt", BYTES);
    List<Integer> progress = Collections.synchronizedList(new ArrayList<>());
    // The ProgressCallback gets percentages during the upload, and only the last value, 100, is
    // asserted.
    file.saveInBackground(saved("save"), new ProgressCallback() {
      @Override
      public void done(Integer percentDone) {
        progress.add(percentDone);
      }
    });
    // Each step waits for its callback, so the next background call starts only after the previous
    // one has finished.
    await(() -> calls.size() == 1);
    file.getDataInBackground(read());
    await(() -> calls.size() == 2);
    file.deleteInBackground(deleted("delete"));
    await(() -> calls.size() == 3);
    // A deleted file is new and unsaved again, so this uploads it anew.
    file.saveInBackground(saved("again"));
    await(() -> calls.size() == 4);
    assertEquals("[save ok, data abc, delete ok, again ok]", calls.toString());
    assertEquals(100, (int) progress.get(progress.size() - 1));
    assertArrayEquals(BYTES, new NCMBFile("memo 1.txt").getData());
  }

  @Test
  public void cancelStopsTheWaitingSaveReadAndDelete() throws Exception {
    NCMBFile kept = new NCMBFile("k.txt", BYTES);
    kept.save();
    CountDownLatch gate = new CountDownLatch(1);
    // Occupies the serial executor, so the three background calls below stay queued until the gate
    // opens.
    AsyncTask.SERIAL_EXECUTOR.execute(() -> {
      try {
        gate.await();
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    });
    NCMBFile file = new NCMBFile("c.txt", BYTES);
    file.saveInBackground(saved("save"));
    file.getDataInBackground(read());
    kept.deleteInBackground(deleted("delete"));
    // Cancelling before the gate opens means none of the queued tasks does its work or calls back.
    file.cancel();
    kept.cancel();
    gate.countDown();
    // drain waits for everything queued on the serial executor, so an empty calls list shows no
    // callback fired.
    drain();
    assertEquals("[]", calls.toString());
    // k.txt still exists, so the cancelled delete never ran, and c.txt was never uploaded.
    assertArrayEquals(BYTES, new NCMBFile("k.txt").getData());
    assertNull(NCMBFile.getQuery().whereEqualTo("fileName", "c.txt").getFirst());
  }

  @Test
  public void errorsCarryTheBackendsCodeAndNoneWithoutAnAnswer() throws Exception {
    NCMBFile missing = new NCMBFile("missing.txt");
    try {
      missing.getData();
      fail();
    } catch (NCMBException e) {
      assertEquals("E404001", e.getCode());
    }
    // With the backend stopped no answer arrives, so the exception carries an empty code.
    backend.stop();
    try {
      missing.getData();
      fail();
    } catch (NCMBException e) {
      assertEquals("", e.getCode());
    }
  }
}
