package com.ixnotec.dragon.toolkit.oem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.ixnotec.dragon.toolkit.oem.api.Factory;
import com.ixnotec.dragon.toolkit.oem.api.NMTContext;
import com.ixnotec.dragon.toolkit.oem.api.NMTHandler;
import com.ixnotec.dragon.toolkit.oem.api.WorkerThread;
import com.ixnotec.dragon.toolkit.util.Factory2;
import com.ixnotec.dragon.toolkit.util.NMTContextAndroid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FactoryTest {

    @Test
    public void factoryBuildsContextWorkerThreadAndDeviceInfo() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        NMTContext context = Factory.createNMTContext(app);
        assertEquals(app.getFilesDir(), context.getFilesDir());
        assertArrayEquals(app.getPackageName().getBytes("UTF-8"), Factory.getDeviceInfo(context).getPackageName());

        final List<String> onMain = new ArrayList<String>();
        Factory.createNMTHandler().post(new Runnable() {
            @Override
            public void run() {
                onMain.add(Thread.currentThread().getName());
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(Looper.getMainLooper().getThread().getName()), onMain);

        NMTContextAndroid android = Factory2.createNMTContextAndroid(app);
        assertEquals(app.getPackageName(), android.getPackageName());
        assertEquals(app.getFilesDir(), android.getFilesDir());

        // Work posted right after start() runs in order on the worker thread; work removed at once does not run.
        WorkerThread worker = Factory.createWorkerThread("h1-worker");
        worker.start();
        NMTHandler handler = worker.getHandler();
        final List<String> ran = Collections.synchronizedList(new ArrayList<String>());
        final CountDownLatch done = new CountDownLatch(4);
        Runnable removed = () -> ran.add("removed");
        handler.postDelayed(removed, 20);
        handler.removeCallbacks(removed);
        handler.postDelayed(done::countDown, 40);
        for (final String word : new String[] {"one", "two", "three"}) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ran.add(word + "@" + Thread.currentThread().getName());
                    done.countDown();
                }
            });
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals(List.of("one@h1-worker", "two@h1-worker", "three@h1-worker"), ran);
        worker.stop();
        worker.getThread().join(5000);
        assertTrue(!worker.getThread().isAlive());
    }
}
