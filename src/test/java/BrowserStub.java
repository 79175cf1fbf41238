import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Component;
import java.awt.Container;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/** Does the browser's part for an applet under test: code base and document base, the model parameter. */
class BrowserStub implements AppletStub {

  private final URL codeBase;
  private final URL documentBase;
  private final String model;

  BrowserStub(int port, String documentPath, String model) throws MalformedURLException {
    codeBase = new URL("http://localhost:" + port + "/");
    // A leading slash in the path replaces the code base's path: "/" gives the server root and
    // "/elsewhere/cgi-bin/panel.html" a page under /elsewhere/.
    documentBase = new URL(codeBase, documentPath);
    this.model = model;
  }

  public boolean isActive() { return true; }
  public URL getDocumentBase() { return documentBase; }
  public URL getCodeBase() { return codeBase; }
  /**
   * Only "model" has a value; the tests pass null where they want no model parameter at all.
   */
  public String getParameter(String name) { return name.equals("model") ? model : null; }
  public AppletContext getAppletContext() { return null; }
  public void appletResize(int width, int height) { }

  static <T extends Applet> T start(T applet, int port, String documentPath, String model) throws Exception {
    applet.setStub(new BrowserStub(port, documentPath, model));
    applet.init();
    return applet;
  }

  /** Starts the stand-in switcher, stubs/Device.java, as a child process and waits until it listens. */
  static Process startDevice(int port) throws Exception {
    // Runs the source file with the same JDK as the tests; output is discarded so the child never
    // blocks on a full pipe.
    Process device = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/Device.java", "" + port)
        .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
    // Polls every 200 ms for up to 60 seconds; the first connect that succeeds means the server is
    // listening, and a child that has died ends the wait at once.
    for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(200)) {
      try (Socket probe = new Socket("localhost", port)) {
        return device;
      } catch (java.io.IOException notYet) {
        if (!device.isAlive())
          break;
      }
    }
    device.destroy();
    throw new IllegalStateException("the stand-in did not start on port " + port);
  }

  /** A port with nothing listening on it. */
  static int freePort() throws Exception {
    // Port 0 lets the system choose. The socket closes on return, so the port is free then, though
    // nothing holds it for the caller.
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }

  /**
   * Depth-first, each parent before its children, so the list order follows the nesting of the
   * layout.
   */
  static <T> List<T> find(Container container, Class<T> type) {
    List<T> found = new ArrayList<>();
    for (Component child : container.getComponents()) {
      if (type.isInstance(child))
        found.add(type.cast(child));
      // A match is searched too, since Swing components such as JButton are themselves Containers.
      if (child instanceof Container)
        found.addAll(find((Container) child, type));
    }
    return found;
  }
}
