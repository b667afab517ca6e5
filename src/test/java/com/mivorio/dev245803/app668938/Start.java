package com.mivorio.dev245803.app668938;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Starts the app in its host, Robolectric (build/start.sh): the launcher opens the list screen named by
 * -Dpodcast (default Podcast25968) while the podcast host in stubs/ serves; what the screen shows is
 * printed and drawn to target/NAME.png. Not a test: plain "mvn test" leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h700dp-xhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        // the player gives every track one length, a minute
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        String name = System.getProperty("podcast", "Podcast25968");
        Activity screen = new AppHost().launch(name).get();

        View root = screen.getWindow().getDecorView();
        RecyclerView list = root.findViewById(R.id.recycler);
        StringBuilder shown = new StringBuilder(screen.getTitle() + "\n");
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            shown.append("  ").append(((TextView) row.findViewById(R.id.title_text)).getText())
                    .append("  ").append(((TextView) row.findViewById(R.id.status_text)).getText()).append('\n');
        }
        shown.append("status: ").append(((TextView) root.findViewById(R.id.track_title)).getText());
        System.out.println(shown);

        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        File file = new File("target", name + ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());
    }
}
