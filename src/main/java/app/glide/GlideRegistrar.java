package app.glide;

import android.content.Context;

import com.bumptech.glide.Registry;

import app.loader.GlideInstance;
import app.loader.GlideOptions;

/**
 * Callbacks for setting Glide options and registering components with a registry.
 */
@Deprecated
public interface GlideRegistrar {
  void applyOptions(Context context, GlideOptions builder);

  void registerComponents(Context context, GlideInstance glide, Registry registry);
}
