/*
 * A locale-aware lookup from keys to display text, loaded from files.
 */
package unnamed;

public interface Translator {
  void setLocale(String locale);
  void setBasePath(String basePath);
  String getLocale();
  void load(String file);
  String get(String key);
}
