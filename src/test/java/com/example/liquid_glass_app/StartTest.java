package com.example.liquid_glass_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startsTheEngineAndAnswersOnItsChannels() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        PulseApplication app = (PulseApplication) RuntimeEnvironment.getApplication();
        assertNotNull(app.engine);
        Object[] answer = new Object[1];
        app.engine.flutterEngine.c.i.dartCall("pulse/app", "sdkInt", null, new f0.j_2() {
            public void a() { answer[0] = "not implemented"; }
            public void b(String code, String message, Object details) { answer[0] = code; }
            public void c(Object value) { answer[0] = value; }
        });
        assertEquals(Build.VERSION.SDK_INT, answer[0]);
    }
}
