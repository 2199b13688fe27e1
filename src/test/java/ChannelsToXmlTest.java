/*
 * Runs the ChannelsToXml program as its own Java process in an empty folder that holds only
 * channels.txt, and checks the channels.xml it writes: the duplicated 011 line appears once, 005
 * sorts before 011, and the ampersand becomes &amp;.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ChannelsToXmlTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    // Run from a project's root, as the README says
    @Test
    public void writesChannelsSortedWithoutDuplicatesAndEscaped() throws Exception {
        File root = folder.getRoot();
        new File(root, "res/values").mkdirs();
        Files.write(new File(root, "channels.txt").toPath(), "011 Weather\n005 Movies & More\n011 Weather\n".getBytes());
        String java = System.getProperty("java.home") + "/bin/java";
        // The classpath is made absolute because the process runs in the temporary folder, where
        // target/classes would not resolve; inheritIO shows the program's output with the test's.
        Process process = new ProcessBuilder(java, "-cp", new File("target/classes").getAbsolutePath(), "ChannelsToXml")
                .directory(root).inheritIO().start();
        assertEquals(0, process.waitFor());
        assertEquals("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n<string-array name=\"channels\">\n"
                + "<item>005 Movies &amp; More</item>\n<item>011 Weather</item>\n</string-array>\n</resources>\n",
                new String(Files.readAllBytes(new File(root, "res/values/channels.xml").toPath())));
    }
}
