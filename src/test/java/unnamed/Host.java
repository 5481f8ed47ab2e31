package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.FileRecordStoreManager;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Boots MicroEmulator's device headless for the tests, as its own org.microemu.app.Headless does
 * (java.awt.headless, NoUi display, J2SE fonts and images) with `--resizableDevice 240 320`.
 * RMS is a FileRecordStoreManager kept in a temp folder; platformRequest only records the URL.
 */
public final class Host {
    /** The last URL a MIDlet passed to platformRequest. */
    public static String lastRequest;
    private static Common emulator;
    private static File rms;

    public static synchronized void start() {
        // Starts once per JVM; later calls return at once.
        if (emulator != null) return;
        // Must be set before any AWT class loads.
        System.setProperty("java.awt.headless", "true");
        try {
            rms = Files.createTempDirectory("rms").toFile();
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                // Files go first because File.delete removes only an empty folder; only files
                // directly inside are removed.
                for (File f : rms.listFiles()) f.delete();
                rms.delete();
            }));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        emulator = new Common(new EmulatorContext() { // what Headless's context holds
            final DisplayComponent display = new NoUiDisplayComponent();
            final InputMethod input = new J2SEInputMethod();
            final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this) {
                // Image.createImage("/x.png") reads the test class path, whatever MIDlet is current,
                // and decodes with ImageIO: AWT's MediaTracker can hang headless on a second load.
                public Image createImage(String name) throws IOException {
                    // name arrives with a leading slash from getResourceAsStream below.
                    InputStream in = getResourceAsStream(name);
                    if (in == null) throw new IOException(name + " could not be found.");
                    java.awt.image.BufferedImage b = javax.imageio.ImageIO.read(in);
                    in.close();
                    int w = b.getWidth(), h = b.getHeight();
                    // processAlpha true keeps the PNG's transparent pixels.
                    return createRGBImage(b.getRGB(0, 0, w, h, null, 0, w), w, h, true);
                }
            };
            final FontManager fonts = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return display; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fonts; }
            public InputStream getResourceAsStream(String name) {
                // A name without a leading slash would resolve relative to this class's package;
                // adding one reads it from the class path root.
                return Host.class.getResourceAsStream(name.startsWith("/") ? name : "/" + name);
            }
            // Returning false tells the MIDlet it need not exit for the request to be served.
            public boolean platformRequest(String url) { lastRequest = url; return false; }
        });
        FileRecordStoreManager store = new FileRecordStoreManager() {
            // Record stores live in the temp folder that the shutdown hook empties.
            protected File getSuiteFolder() { return rms; }
        };
        emulator.setRecordStoreManager(store);
        emulator.initParams(new ArrayList<>(Arrays.asList("--resizableDevice", "240", "320")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        store.init(emulator);
    }

    /**
     * Starts a MIDlet as MicroEmulator does (MIDletAccess.startApp, which makes it the current one),
     * then waits (up to 2 s) for the event thread to show what startApp passed to Display.setCurrent.
     */
    public static void launch(MIDlet midlet) {
        start();
        try {
            MIDletBridge.getMIDletAccess(midlet).startApp();
            Display display = Display.getDisplay(midlet);
            // 200 waits of 10 ms; it returns after 2 s even if nothing is shown.
            for (int i = 0; i < 200 && (display.getCurrent() == null || !display.getCurrent().isShown()); i++) {
                Thread.sleep(10);
            }
        } catch (MIDletStateChangeException | InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** The Graphics of a fresh 240x320 offscreen Image. */
    public static Graphics screen() {
        start();
        return Image.createImage(240, 320).getGraphics();
    }

    /** Deletes the record store if it exists. */
    public static void clearStore(String name) {
        start();
        try {
            // A missing store is the normal first-run outcome.
            RecordStore.deleteRecordStore(name);
        } catch (RecordStoreNotFoundException e) {
            // nothing to clear
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
