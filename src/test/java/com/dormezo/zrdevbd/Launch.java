/*
 * Launches the main screen against TestBackend and waits until it has finished filling in. It then
 * prints the shown country, status, IP and latency, and writes a PNG of the whole window under
 * target.
 */
package com.dormezo.zrdevbd;

import static com.dormezo.zrdevbd.TestBackend.text;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ImageView;

import com.dormezo.zrdevbd.api.Const;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The README's start command, not a test (surefire's default includes leave it out): starts the
 * backend stand-in on this machine, points the app at it, launches MainActivity under Robolectric,
 * prints what the main screen shows and saves its picture as target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void run() throws Exception {
        MainActivity activity = TestBackend.startMain();
        System.out.println("Backend stand-in at " + Const.BASE_URL);
        ImageView flag = activity.findViewById(R.id.selected_server_icon);
        // Polls until the flag image is loaded, the latency text ends in "ms" and the IP text no
        // longer starts with "Fetching", so the printout and the picture show finished values.
        TestBackend.waitFor(() -> flag.getDrawable() != null && text(activity, R.id.ping_tv).endsWith("ms")
                && !text(activity, R.id.ip_address_tv).startsWith("Fetching"));
        System.out.println("Country: " + text(activity, R.id.country_name));
        System.out.println("Status:  " + text(activity, R.id.log_tv));
        System.out.println("IP:      " + text(activity, R.id.ip_address_tv));
        System.out.println("Latency: " + text(activity, R.id.ping_tv));
        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size. NATIVE graphics mode is what makes draw
        // put real pixels into it.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // The target directory must already exist, or the stream throws.
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/main-screen.png");
    }
}
