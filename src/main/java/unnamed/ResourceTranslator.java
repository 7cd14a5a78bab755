/*
 * A single Translator that reads key=value lines from a locale-specific resource and maps keys to
 * text case-insensitively, returning the key itself when no line matches. Call load before get:
 * table is null until a load succeeds, so get throws NullPointerException before that.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

public final class ResourceTranslator implements Translator {
  private String locale = null;
  private Vector table;
  
  private String basePath;
  
  private static Translator instance = null;
  
  private ResourceTranslator() {
    String locale;
    
    // The locale starts as the trimmed microedition.locale property and stays null when the
    // property is absent.
    if ((locale = System.getProperty("microedition.locale")) != null) {
      this.locale = locale.trim();
    }
  }
  
  public static Translator getInstance() {
    // Created on first request and reused afterwards.
    if (instance == null) {
      instance = new ResourceTranslator();
    }
    
    return instance;
  }
  
  public final void setLocale(final String newLocale) {
    locale = newLocale;
  }
  
  public final String getLocale() {
    return locale;
  }
  
  public final void setBasePath(final String path) {
    basePath = path;
  }
    
  public final void load(final String file) {
    InputStreamReader reader = openReader(file);
    char[] buffer = new char[32];
    int readChars = 0;
    StringBuffer wholeFile = new StringBuffer();
      
    try {
      // Reads the whole resource in 32-character chunks before parsing; on IOException, table
      // keeps its previous value.
      while ((readChars = reader.read(buffer,0,buffer.length)) >= 0) {
        wholeFile.append(buffer,0,readChars);
      }
      table = TextResource.parsePairs(wholeFile.toString(),'=');
    } catch (IOException ignored) {
    } finally {
      try {
        reader.close();
      } catch (IOException ignored) {
      }
    }
  }
  
  private InputStreamReader openReader(final String file) {
    InputStreamReader reader;
    
    try {
      // A NullPointerException here is treated as a missing resource. The fallbacks are first the
      // locale cut to basePath's length, then basePath itself: locale "en-US" with basePath "en"
      // tries "/en" + file.
      reader = new InputStreamReader(getClass().getResourceAsStream("/" + locale + file.trim()));
    } catch (NullPointerException e) {
      try {
        reader = new InputStreamReader(getClass().getResourceAsStream("/" + locale.substring(0,basePath.length()).trim() + file.trim()));
      } catch (NullPointerException e2) {
        reader = new InputStreamReader(getClass().getResourceAsStream("/" + basePath + file.trim()));
      }
    } catch (Exception e) {
      reader = new InputStreamReader(getClass().getResourceAsStream("/" + basePath + file.trim()));
    }
    
    return reader;
  }
  
  public final String get(final String input) {
    int total = table.size();
    
    for (int i = 0; i < total; i++) {
      NamedValue pair;
      
      // Compares against input.toLowerCase(), and the first match wins; get("Start") returns
      // "Start" when no key matches.
      if ((pair = (NamedValue) table.elementAt(i)).getLowerName().equals(input.toLowerCase())) {
        return pair.getValue();
      }
    }
    
    return input;
  }
}
