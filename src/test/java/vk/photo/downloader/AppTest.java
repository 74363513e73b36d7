package vk.photo.downloader;

import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import vk.photo.downloader.activity.MainActivity;
import vk.photo.downloader.host.Host;
import vk.photo.downloader.util.PreferenceHelper;

/**
 * The host parts that every test shares: a photos folder for the VK stand-in, user 1 ("Ann Lee"), and the
 * host that starts the app.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    protected File photos;
    protected Host host;

    @Before
    public void startHost() throws Exception {
        photos = folder.newFolder("photos");
        owner(1, "Ann Lee");
        host = new Host(photos, 1);
    }

    @After
    public void stopHost() throws Exception {
        host.stop();
    }

    /**
     * Logs in from the launcher and waits for MainActivity with the user's name.
     */
    protected MainActivity logIn() throws Exception {
        host.launch().findViewById(R.id.btn_login).performClick();
        assertTrue(host.await(() -> host.top() instanceof MainActivity
                && PreferenceHelper.getCurrentUserName().equals("Ann Lee"), 20000));
        return (MainActivity) host.top();
    }

    /**
     * An album folder of the owner with photos 0.jpg, 1.jpg, ... (small real JPEG files).
     */
    protected File album(int owner, String title, int photos) throws Exception {
        File album = new File(new File(this.photos, String.valueOf(owner)), title);
        album.mkdirs();
        BufferedImage image = new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < photos; i++) {
            ImageIO.write(image, "jpg", new File(album, String.format("%04d.jpg", i)));
        }
        return album;
    }

    protected File owner(int id, String name) throws Exception {
        File owner = new File(photos, String.valueOf(id));
        owner.mkdirs();
        Files.write(new File(owner, "name.txt").toPath(), name.getBytes());
        return owner;
    }
}
