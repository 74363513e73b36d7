package vk.photo.downloader;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import vk.photo.downloader.host.Host;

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

    protected File owner(int id, String name) throws Exception {
        File owner = new File(photos, String.valueOf(id));
        owner.mkdirs();
        Files.write(new File(owner, "name.txt").toPath(), name.getBytes());
        return owner;
    }
}
