import com.android.tools.build.jetifier.core.config.Config;
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;
import com.android.tools.build.jetifier.processor.TimestampsPolicy;
import com.android.tools.build.jetifier.processor.TransformationResult;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * Rewrites android.support.* references (classes, layouts, manifest) of every AAR in IN_DIR to
 * AndroidX and writes the result, same file name, to OUT_DIR.
 * Run as a single source file (JEP 330) on jetifier-processor's class path:
 *   java -cp <jetifier-processor + deps> build/Jetify.java IN_DIR OUT_DIR
 * Uses jetifier's built-in default mapping (the one AGP's android.enableJetifier uses).
 */
public class Jetify {
    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: Jetify IN_DIR OUT_DIR");
            System.exit(2);
        }
        File in = new File(args[0]);
        File out = new File(args[1]);
        out.mkdirs();
        File[] aars = in.listFiles((dir, name) -> name.endsWith(".aar") || name.endsWith(".jar"));
        if (aars == null || aars.length == 0) {
            System.out.println("Jetify: nothing in " + in);
            return;
        }
        Set<FileMapping> mappings = new HashSet<>();
        for (File f : aars) {
            mappings.add(new FileMapping(f, new File(out, f.getName())));
        }
        Config config = ConfigParser.INSTANCE.loadDefaultConfig();
        // config, reversedMode, rewritingSupportLib, useFallbackIfTypeIsMissing (false = fail on
        // an unmapped android.support type), allowAmbiguousPackages, stripSignatures,
        // dataBindingVersion, timestampsPolicy (keep the entries' original times)
        Processor processor = Processor.Companion.createProcessor4(
                config, false, false, false, false, false, null,
                TimestampsPolicy.Companion.getKEEP_PREVIOUS());
        // copyUnmodifiedLibsAlso = true, skipLibsWithAndroidXReferences = false
        TransformationResult result = processor.transform2(mappings, true, false);
        System.out.println("Jetify: " + aars.length + " archive(s), "
                + result.getNumberOfLibsModified() + " rewritten -> " + out);
    }
}
