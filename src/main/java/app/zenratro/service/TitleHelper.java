/*
 * Holds one eagerly created instance whose synchronized getInstance resets the static context to
 * the application context on every call. It joins two strings with " - " between them.
 */
package app.zenratro.service;

import android.content.Context;

import com.solrabex.zenratro.ZenratroApplication;

import java.util.HashMap;

public class TitleHelper extends ApiProvider {
  private static Context context;
  private static TitleHelper instance = new TitleHelper();

  private static HashMap<String, String> cache = new HashMap<>();
  private static HashMap<String, String> altCache = new HashMap<>();

  private TitleHelper() {
    super();
  }

  public static synchronized TitleHelper getInstance() {
    context = ZenratroApplication.getAppContext();

    return instance;
  }

  /**
   * For example, "A" and "B" give "A - B"; a null argument appears as the text "null".
   */
  public String joinWithSeparator(String expl, String description) {
    String ret = expl + " - " + description;

    return ret;
  }
}
