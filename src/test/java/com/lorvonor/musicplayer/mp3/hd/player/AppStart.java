package com.lorvonor.musicplayer.mp3.hd.player;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.lorvonor.musicplayer.mp3.hd.player.start.MainActivity;
import com.lorvonor.musicplayer.mp3.hd.player.testutil.AppRun;
import com.lorvonor.musicplayer.mp3.hd.player.testutil.AppScreen;
import com.lorvonor.musicplayer.mp3.hd.player.testutil.MadeTracks;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Starts the app in Robolectric, as README.md's "Start the app" tells:
 * {@code mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false -Dfolder=/path/to/music}.
 * It copies the audio and video files of the folder (made tracks when none is given) into the
 * device storage, has the stand-in scanner fill the stand-in MediaStore, starts the app from its
 * launcher intent, saves target/app-start.png and prints the texts on the screen.
 * Its name keeps it out of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class AppStart {
    private static final Pattern MEDIA = Pattern.compile(
            ".*\\.(mp3|m4a|aac|ogg|oga|opus|wav|flac|amr|wma|mid|midi|mka|aif|aiff|mp4|m4v|3gp|3gpp|3g2|mkv|webm|avi|mov|flv|wmv|ts)");

    @Test
    public void start() throws IOException {
        String folder = System.getProperty("folder", "");
        int copied = folder.isEmpty() ? makeTracks() : copyMedia(new File(folder),
                new File(MadeTracks.storage(), "Music/" + new File(folder).getName()));
        System.out.println("Media files put in the device storage: " + copied);

        AppRun.bindableService();
        MainActivity activity = AppScreen.start().get();

        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("build.dir", "target"), "app-start.png").getAbsoluteFile();
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved: " + png);
        System.out.println("Texts on the screen:");
        for (String text : AppScreen.textsOnScreen(decor)) System.out.println("  " + text);
    }

    private static int makeTracks() {
        MadeTracks.track("Morning Light").artist("Ann Avery").album("First Steps").genre("Pop").number(1).seconds(200).make();
        MadeTracks.track("Evening Rain").artist("Ann Avery").album("First Steps").genre("Pop").number(2).seconds(180).make();
        MadeTracks.track("Stone Road").artist("Bob Brand").album("Highway").genre("Rock").number(1).seconds(240).folder("Music/Rock").make();
        MadeTracks.track("Quick Tune").artist("Cleo Chant").album("Shorts").genre("Jazz").seconds(20).folder("Music/Jazz").make();
        MadeTracks.makeVideo("Movies", "Holiday.mp4", 5000);
        return 5;
    }

    /** Copies the audio and video files under from (sub-folders too) to the same places under to. */
    private static int copyMedia(File from, File to) throws IOException {
        File[] children = from.listFiles();
        if (children == null) throw new IOException("not a folder: " + from);
        int copied = 0;
        for (File f : children) {
            if (f.isDirectory()) {
                copied += copyMedia(f, new File(to, f.getName()));
            } else if (MEDIA.matcher(f.getName().toLowerCase(Locale.ROOT)).matches()) {
                to.mkdirs();
                Files.copy(f.toPath(), new File(to, f.getName()).toPath());
                copied++;
            }
        }
        return copied;
    }
}
