/*
 * THE START of the program: the host is Robolectric. It installs the device stand-ins
 * (AndroidKeyStore here; the cameras, Play services and the map through the shadows that
 * src/test/resources/robolectric.properties registers), starts the stand-in bank and deposit servers, launches the
 * manifest's launcher activity, lets it load the app feed, prints the screen's texts and writes
 * a picture of it to target/start/screen.png. Run: mvn -q test -Dtest=AppStart
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import bankserver.BankStubServer;
import device.AndroidKeyStoreStub;
import rdcserver.RdcStubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        AndroidKeyStoreStub.install();
        BankStubServer bank = new BankStubServer();
        RdcStubServer deposits = new RdcStubServer();
        System.out.println("bank server " + bank.start() + ", deposit server " + deposits.start());
        try {
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            @SuppressWarnings("unchecked")
            Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
            Activity screen = Robolectric.buildActivity(launcher, launch).setup().get();
            for (int i = 0; i < 30; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(100);
            }
            View root = screen.getWindow().getDecorView();
            System.out.println("== " + launcher.getSimpleName());
            printTexts(root);
            root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
            root.layout(0, 0, root.getWidth(), root.getHeight());
            Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(picture));
            File file = new File("target/start/screen.png");
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screen written to " + file.getAbsolutePath());
        } finally {
            bank.stop();
            deposits.stop();
        }
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
