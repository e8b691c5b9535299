package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.common.AppConfig;
import com.lorsaren.JMain;
import com.lorsaren.jinriqihuo.R;
import com.lorsaren.market.JMarketView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The program's start (README: "Start"), not a test: starts the stand-ins on 127.0.0.1, launches
 * the manifest's launcher activity com.lorsaren.JMain under Robolectric, signs in with the sign-in
 * stand-in's sample account (8001 / 123456), waits for the main screen and writes a PNG of what
 * the screen shows to target/start.png. Robolectric is the host, so the start runs inside its
 * runner.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	public static void main(String[] args) {
		System.setProperty("robolectric.usePreinstrumentedJars", "false");
		Result result = JUnitCore.runClasses(Start.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		Stubs.start();
		new PushStub(Integer.parseInt(AppConfig.serverPort));
		JMain main = Robolectric.buildActivity(JMain.class).setup().get();
		((EditText) main.findViewById(R.id.etAccount)).setText("8001");
		((EditText) main.findViewById(R.id.etPassword)).setText("123456");
		main.findViewById(R.id.btnLogin).performClick();
		Intent next = null;
		for (int i = 0; i < 400 && next == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			next = shadowOf(main).getNextStartedActivity();
			Thread.sleep(50);
		}
		if (next == null) {
			throw new IllegalStateException("the sign-in did not open the main screen");
		}
		JMarketView market = Robolectric.buildActivity(JMarketView.class, next).setup().get();
		for (int i = 0; i < 40; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		View screen = market.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File file = new File("target/start.png");
		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("signed in as 8001; the main screen is in " + file.getAbsolutePath());
	}
}
