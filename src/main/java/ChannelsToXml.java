/*
 * Reads channels.txt line by line and writes ./res/values/channels.xml as an Android string-array
 * resource named channels, one item per distinct line. Standard output is redirected to that file
 * first, so every print below lands in it.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.TreeSet;

/**
 * Use to format channels.txt into an xml file TreeSet removes duplicates and sorts output file
 */
public class ChannelsToXml {
    public static void main(String args[]) throws IOException {
        System.setOut(new PrintStream(new FileOutputStream(new File("./res/values/channels.xml"))));
        BufferedReader r = new BufferedReader(new FileReader("channels.txt"));
        TreeSet<String> channels = new TreeSet<String>();
        while (true) {
            String s = r.readLine();
            if (s == null) {
                break;
            }
            // Ampersands are escaped before trimming, so lines that differ only in surrounding
            // spaces collapse into one entry, and the TreeSet emits them in String natural order.
            channels.add(s.replaceAll("&","&amp;").trim());
        }
        r.close();

        System.out.println("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        System.out.println("<resources>");
        System.out.println("<string-array name=\"channels\">");
        for (String c : channels) {
            System.out.print("<item>");
            System.out.print(c);
            System.out.println("</item>");
        }
        System.out.println("</string-array>");
        System.out.println("</resources>");
    }
}
