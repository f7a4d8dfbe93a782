package gr.pririria.browser.ui;

import gr.pririria.comm.PriririaConnector;
import gr.fire.ui.h;
import gr.fire.util.g;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

/**
 * Class to manage Pririria Themes.
 *
 */
public final class ThemeManager extends h {

  public ThemeManager(String theme) throws IOException {
    this(g.a(new gr.fire.util.b().d(theme),
          ':', "UTF-8"));
  }

  public ThemeManager(Hashtable theme) throws IOException {
    super(theme);

    // Convert any int properties to Integer
    Enumeration keys = g_2.keys();
    while (keys.hasMoreElements()) {
      String key = (String) keys.nextElement();
      Object value = g_2.get(key);
      if (key.endsWith("size") && value instanceof String) {

        try {
          value = new Integer(Integer.parseInt(((String) value).trim()));
          g_2.put(key, value);
        } catch (NumberFormatException nfe) {
          gr.fire.util.a.b("Failed to parse int value: " + key +
            ": " + g_2.get(key), nfe);
        }

      }
    }
  }

  /**
   * Loads the theme named by the stored theme preference, or the default
   * theme file if no preference is stored.
   *
   * @param connector
   *      The connector used for locating the resource.
   * @return
   *      The loaded Theme. Null if the load failed.
   */
  public static ThemeManager load(PriririaConnector connector) {
    String path = null;

    // try to load the preference
    try {
      path = PriririaConnector.readStringRecord("theme");
    } catch (Exception ex) {
      gr.fire.util.a.b("could not read prefered theme option. ", ex);
    }

    // A null path, from no stored preference or a failed read, falls back to the default file.
    ThemeManager theme = loadFromPath(connector, path);
    if (theme != null) {
      return theme;
    }

    // clear the theme preference so this does not happen again
    gr.fire.util.a.b("Bad Theme: " + path);
    try {
      PriririaConnector.deleteRecord("theme");
    } catch (Exception e) {
      gr.fire.util.a.a("Failed to delete record for bad theme: " + path, e);
    }

    return null;
  }

  /**
   * Loads a theme definition.
   *
   * @param connector
   *      Connector used for locating resource.
   * @param path Url for resource containing definition.
   * @return
   *      Loaded Theme. Null if the load failed.
   */
  private static ThemeManager loadFromPath(PriririaConnector connector,
      String path) {

    if (path == null) {
      path = "file://theme.properties";
    }

    InputStream is = null;
    try {

      is = connector.openResource(path);
      // Throwable is caught so that any failure, errors included, becomes a null return, which
      // load() treats as a bad theme.
      ThemeManager theme = new ThemeManager(g.a(is, ':', "UTF-8"));
      gr.fire.util.a.a("Loaded theme: " + theme.b("theme.id"));
      return theme;

    } catch (Throwable ex) {
      gr.fire.util.a.a("Failed to load theme file: " + path, ex);
      return null;
    } finally {
      if (is != null) {
        try {
          is.close();
        } catch (Exception e) {
          // ignore
        }
      }
    }
  }

  /**
   * Saves the Hotspot theme definition (Hashtable).
   *
   * @param theme Theme definition (Hashtable) to save.
   * @param httpClient Client to fetch items with.
   * @return true if the theme was saved, otherwise false.
   */
  public static boolean saveTheme(Hashtable theme, gr.fire.browser.util.f httpClient) {
    // Clear old items first
    PriririaConnector connector = (PriririaConnector) httpClient.g();
    // Runs before any fetch, because record names restart at themeItem0. Old items are gone even
    // if this save later fails.
    clearOldThemeItems(connector);

    try {
      Enumeration enumeration = theme.keys();
      int themeItemCount = 0;
      while (enumeration.hasMoreElements()) {
        String key = (String) enumeration.nextElement();
        String value = (String) theme.get(key);

        // Skip .url keys and non-http values
        if (key.trim().endsWith(".url") ||
            value.indexOf("http") == -1) {
          continue;
        }

        String sourceUrl = value.trim();
        // Do a fetch to write this to rms
        String targetUrl = sourceUrl;
        gr.fire.browser.util.a response = null;
        try {
          response = httpClient.a(sourceUrl, "GET", null, null, false);
          int responseCode = response.f();
          // A response other than 200 leaves the property pointing at its original URL.
          if (responseCode == 200) {
            String contentLength = response.a("Content-Length");
            // Stays 0 when Content-Length is absent or unparsable.
            int len = 0;
            if (contentLength != null) {
              try {
                len = Integer.parseInt(contentLength.trim());
              } catch (NumberFormatException nfe) {
                gr.fire.util.a.b("Failed to parse content lenght: " + contentLength, nfe);
              }
            }
            // The counter moves only after a 200, so stored names stay contiguous: themeItem0,
            // themeItem1, ...
            String recordName = "themeItem" + themeItemCount++;
            targetUrl = "rms://" + recordName;
            int bytesSaved = PriririaConnector.writeRecord(recordName, response.h(), len);
            gr.fire.util.a.a("Wrote to rms " + bytesSaved + " bytes of theme item: " + targetUrl);
            // Point the property at the stored copy
            theme.put(key, targetUrl);
          }
        } catch (Exception ex) {
          // Cancellation and record store failures abort the whole save. Any other failure skips
          // only this item.
          if (ex instanceof InterruptedIOException) {
            throw (InterruptedIOException) ex;
          } else if (ex instanceof RecordStoreFullException) {
            throw (RecordStoreFullException) ex;
          } else if (ex instanceof RecordStoreException) {
            throw (RecordStoreException) ex;
          }

          gr.fire.util.a.a("Failed to save theme item: " + targetUrl, ex);
        } finally {
          if (response != null) {
            try {
              response.i();
            } catch (Exception ex) {
              // ignore.
            }
          }
        }

      }

      gr.fire.util.a.a("New Hotspot theme.id: " + theme.get("theme.id"));

      byte[] data = g.a(theme, ':', "UTF-8");
      PriririaConnector.writeRecord("rms://hotspottheme".substring(6), data);
      PriririaConnector.writeStringRecord("theme", "rms://hotspottheme");
      return true;

    } catch (InterruptedIOException ex) {
      gr.fire.util.a.b("User canceled the theme save. Theme save skipped.", ex);
      return false;
    } catch (RecordStoreFullException ex) {
      gr.fire.util.a.a("Failed to save theme in record store. Record store full. Theme save skipped.", ex);
      return false;
    } catch (Exception ex) {
      gr.fire.util.a.a("Failed to save theme in record store. Theme save skipped.", ex);
      return false;
    }
  }

  /**
   * Removes any themeItems from the record store.
   *
   * @param connector the connector of the http client
   */
  private static void clearOldThemeItems(PriririaConnector connector) {
    Vector recordList = PriririaConnector.listRecords();
    for (int i = 0; i < recordList.size(); i++) {
      String record = (String) recordList.elementAt(i);
      if (record.startsWith("themeItem")) {
        try {
          PriririaConnector.deleteRecord(record);
        } catch (Exception ex) {
          gr.fire.util.a.a("Failed to clear record old themeItem: " + record, ex);
        }
      }
    }
  }

  /**
   * Creates an image containing a gradient.
   *
   * @param width the width in pixels of the resulting image
   * @param height the height in pixels of the resulting image
   * @param type the type of gradient (horizontal or vertical)
   * @param startColor the start color
   * @param endColor the end color
   * @return the rendered gradient
   */
  public static Image createGradient(int width, int height, String type,
    int startColor, int endColor) {
    // Returns null for a null type or either side of 2 pixels or less, so callers must handle a
    // null image. Any type other than "horizontal" is drawn as vertical.
    if (type == null || width <= 2 || height <= 2) {
      return null;
    }

    Image img = Image.createImage(width, height);
    Graphics g = img.getGraphics();
    if (type != null) {
      if ("horizontal".equals(type)) {
        int[] colors = a(startColor, endColor, width);
        // colors[i] gives the color of column i; the vertical case below uses it per row.
        for (int i = 0; i < width; i++) {
          g.setColor(colors[i]);
          g.drawLine(i, 0, i, height);
        }
      } else {
        int[] colors = a(startColor, endColor, height);
        for (int i = 0; i < height; i++) {
          g.setColor(colors[i]);
          g.drawLine(0, i, width, i);
        }
      }
    }

    return img;
  }
}
